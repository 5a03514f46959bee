// Stand-in for the WoWoViewPager library (not served): a ViewPager that plays view animations as it scrolls.
package com.nightonke.wowoviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager that moves the views of the added animations with the scroll position.
 */
public class WoWoViewPager extends ViewPager {
    private final List<c> animations = new ArrayList<c>();
    private float lastPosition = 0f;

    public WoWoViewPager(Context context) {
        super(context);
        init();
    }

    public WoWoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                float current = position + positionOffset;
                boolean forward = current >= lastPosition;
                lastPosition = current;
                for (c animation : animations) {
                    animation.update(position, positionOffset, forward);
                }
            }
        });
    }

    public void addAnimation(c animation) {
        animations.add(animation);
    }
}
