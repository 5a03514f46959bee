package com.renvolor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvolor.R;

/**
 * Row of page indicator points under a pager: one point per page, the current page's point
 * highlighted. setPointMarge sets the spacing in pixels, setPointCount builds the points (the
 * first one active), setActivatePoint highlights one of them.
 */
public class GalleryPoint extends LinearLayout {
	private int pointMarge = 0;
	private int activePoint = 0;

	public GalleryPoint(Context context) {
		super(context);
		init();
	}

	public GalleryPoint(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setPointMarge(int marge) {
		pointMarge = marge;
		for (int i = 0; i < getChildCount(); i++) {
			LayoutParams params = (LayoutParams) getChildAt(i).getLayoutParams();
			params.leftMargin = pointMarge / 2;
			params.rightMargin = pointMarge / 2;
			getChildAt(i).setLayoutParams(params);
		}
	}

	public void setPointCount(int count) {
		removeAllViews();
		for (int i = 0; i < count; i++) {
			ImageView point = new ImageView(getContext());
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = pointMarge / 2;
			params.rightMargin = pointMarge / 2;
			addView(point, params);
		}
		if (activePoint >= count) {
			activePoint = 0;
		}
		setActivatePoint(activePoint);
	}

	public void setActivatePoint(int index) {
		activePoint = index;
		for (int i = 0; i < getChildCount(); i++) {
			((ImageView) getChildAt(i)).setImageResource(i == index
					? R.drawable.gallery_point_active : R.drawable.gallery_point_inactive);
		}
	}
}
