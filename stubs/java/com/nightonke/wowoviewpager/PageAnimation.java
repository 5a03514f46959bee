// Stand-in for the WoWoViewPager library (not served): base of its page animations.
package com.nightonke.wowoviewpager;

import android.view.View;

import com.nightonke.wowoviewpager.b.af;

/**
 * Animation of one view while the pager scrolls from page to page + 1: progress runs from 0 at
 * scroll offset startOffset to 1 at endOffset.
 */
public abstract class PageAnimation {
    final int page;
    final float startOffset;
    final float endOffset;
    private final af easeType;
    private final boolean useSameEaseTypeBack;

    protected PageAnimation(int page, float startOffset, float endOffset, af easeType, boolean useSameEaseTypeBack) {
        this.page = page;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.easeType = easeType;
        this.useSameEaseTypeBack = useSameEaseTypeBack;
    }

    /** Applies the state at the scroll offset within the page; forward tells the swipe direction. */
    void apply(View view, float offset, boolean forward) {
        float t;
        if (offset <= startOffset) {
            t = 0f;
        } else if (offset >= endOffset || endOffset <= startOffset) {
            t = 1f;
        } else {
            t = (offset - startOffset) / (endOffset - startOffset);
        }
        float eased;
        if (forward || useSameEaseTypeBack) {
            eased = easeType.ease(t);
        } else {
            // Swiping back plays the forward curve in reverse.
            eased = 1f - easeType.ease(1f - t);
        }
        applyProgress(view, eased);
    }

    protected abstract void applyProgress(View view, float progress);
}
