// Stand-in for the WoWoViewPager library (not served): its scale animation, under the shrunk name the code calls.
package com.nightonke.wowoviewpager;

import android.view.View;

import com.nightonke.wowoviewpager.b.af;

/**
 * Scales the view from the scale it has when added to (targetScaleX, targetScaleY).
 */
public class i extends PageAnimation {
    private final float targetScaleX;
    private final float targetScaleY;
    private float fromScaleX = Float.NaN;
    private float fromScaleY = Float.NaN;

    public i(int page, float startOffset, float endOffset, float targetScaleX, float targetScaleY, af easeType,
            boolean useSameEaseTypeBack) {
        super(page, startOffset, endOffset, easeType, useSameEaseTypeBack);
        this.targetScaleX = targetScaleX;
        this.targetScaleY = targetScaleY;
    }

    @Override
    protected void applyProgress(View view, float progress) {
        if (Float.isNaN(fromScaleX)) {
            fromScaleX = view.getScaleX();
            fromScaleY = view.getScaleY();
        }
        view.setScaleX(fromScaleX + (targetScaleX - fromScaleX) * progress);
        view.setScaleY(fromScaleY + (targetScaleY - fromScaleY) * progress);
    }
}
