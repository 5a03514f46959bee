package com.renvolor.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Tab strip for a ViewPager. A pager adapter that implements TextIconTabProvider gives each tab
 * an icon next to its page title.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Implemented by pager adapters whose tabs show an icon and the page title.
	 */
	public interface TextIconTabProvider {
		/**
		 * @return the drawable resource id of the icon for the tab at this position
		 */
		public int getPageTextIconResId(int position);
	}

	public PagerSlidingTabStrip(Context context) {
		super(context);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
