// Stand-in for the WoWoViewPager library (not served): its translation animation, under the shrunk name the code calls.
package com.nightonke.wowoviewpager;

import android.view.View;

import com.nightonke.wowoviewpager.b.af;

/**
 * Moves the view from translation (fromX, fromY) by (offsetX, offsetY).
 */
public class o extends PageAnimation {
    private final float fromX;
    private final float fromY;
    private final float offsetX;
    private final float offsetY;

    public o(int page, float startOffset, float endOffset, float fromX, float fromY, float offsetX, float offsetY,
            af easeType, boolean useSameEaseTypeBack) {
        super(page, startOffset, endOffset, easeType, useSameEaseTypeBack);
        this.fromX = fromX;
        this.fromY = fromY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    protected void applyProgress(View view, float progress) {
        view.setTranslationX(fromX + offsetX * progress);
        view.setTranslationY(fromY + offsetY * progress);
    }
}
