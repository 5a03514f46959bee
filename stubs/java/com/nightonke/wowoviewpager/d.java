// Stand-in for the WoWoViewPager library (not served): its alpha animation, under the shrunk name the code calls.
package com.nightonke.wowoviewpager;

import android.view.View;

import com.nightonke.wowoviewpager.b.af;

/**
 * Fades the view from fromAlpha to toAlpha.
 */
public class d extends PageAnimation {
    private final float fromAlpha;
    private final float toAlpha;

    public d(int page, float startOffset, float endOffset, float fromAlpha, float toAlpha, af easeType,
            boolean useSameEaseTypeBack) {
        super(page, startOffset, endOffset, easeType, useSameEaseTypeBack);
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
    }

    @Override
    protected void applyProgress(View view, float progress) {
        view.setAlpha(fromAlpha + (toAlpha - fromAlpha) * progress);
    }
}
