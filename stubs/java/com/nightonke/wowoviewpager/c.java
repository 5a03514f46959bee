// Stand-in for the WoWoViewPager library (not served): its view animation, under the shrunk name the code calls.
package com.nightonke.wowoviewpager;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The page animations of one view, added in page order.
 */
public class c {
    final View view;
    final List<PageAnimation> animations = new ArrayList<PageAnimation>();

    public c(View view) {
        this.view = view;
    }

    /** Adds a page animation. */
    public void a(PageAnimation animation) {
        animations.add(animation);
    }

    /**
     * Sets the view to its state at the pager's scroll position: animations of earlier pages are
     * complete, the one of the current page follows the offset, and before its first animation
     * the view shows that animation's start.
     */
    void update(int position, float offset, boolean forward) {
        for (int k = 0; k < animations.size(); k++) {
            PageAnimation animation = animations.get(k);
            if (animation.page < position) {
                animation.apply(view, 1f, forward);
            } else if (animation.page == position) {
                animation.apply(view, offset, forward);
            } else if (k == 0) {
                animation.apply(view, 0f, forward);
            }
        }
    }
}
