// Stand-in for the WoWoViewPager library (not served): its ease types, under the shrunk name the code imports.
package com.nightonke.wowoviewpager.b;

/**
 * Ease curves for the page-scroll animations.
 */
public enum af {
    EaseInCubic;

    /** Eased progress for a linear progress t in [0, 1]. */
    public float ease(float t) {
        return t * t * t;
    }
}
