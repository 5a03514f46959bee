/*
 * ListView that hosts a FastScroller overlay. It draws the overlay after the list, offers touches
 * to it first, forwards size changes to it, and hands it every new adapter. A fling shows the
 * index strip, and setIndexEnabled turns drawing and touch handling off without removing the
 * overlay.
 */
package com.renvolor.widget.indexlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

public class IndexableListView extends ListView {

	private boolean fastScrollEnabled = false;
	private FastScroller overlay = null;
	private GestureDetector gestureDetector = null;
	private boolean indexEnabled = true;

	public IndexableListView(Context context) {
		super(context);
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isFastScrollEnabled() {
		return fastScrollEnabled;
	}
	
	// 设置是否要显示索引栏
	public void setIndexEnabled(boolean value) {
		this.indexEnabled = value;
	}

	/**
	 * Only creates the overlay; passing false later does not remove one that already exists.
	 */
	public void setFastScrollEnabled(boolean enabled) {
		fastScrollEnabled = enabled;
		if (fastScrollEnabled) {
			if (overlay == null)
				overlay = new FastScroller(getContext(), this);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Drawn after the list so the strip and bubble sit on top of the rows.
		super.draw(canvas);

		if (overlay != null && indexEnabled)
			overlay.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Touches the overlay consumes stop here; all others reach the gesture detector and then
		// normal list scrolling.
		if (indexEnabled && overlay != null && overlay.onTouchEvent(ev)) {
			return true;
		}

		if (gestureDetector == null) {
			// Created lazily on the first touch the overlay did not take.
			gestureDetector = new GestureDetector(getContext(),
					new GestureDetector.SimpleOnGestureListener() {

						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2,
								float velocityX, float velocityY) {
							if (overlay != null && indexEnabled)
								overlay.show();

							return super.onFling(e1, e2, velocityX, velocityY);
						}

					});
		}
		gestureDetector.onTouchEvent(ev);

		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Detect if we should intercept the touch
		if (overlay != null && overlay.isInside(ev.getX(), ev.getY())) {
			return true;
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);

		// Creates the overlay even if setFastScrollEnabled was never called; it is created after
		// super.setAdapter so its constructor sees the new adapter.
		if (overlay == null) {
			overlay = new FastScroller(getContext(), this);

		}

		if (overlay != null) {
			overlay.setAdapter(adapter);
		}
	}

    
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // Keeps the strip bounds in step with the view's size.
            if (overlay != null) {
                    overlay.onSizeChanged(w, h, oldw, oldh);
            }
    }
	
	public FastScroller getScroller() {
		return overlay;
	}
}
