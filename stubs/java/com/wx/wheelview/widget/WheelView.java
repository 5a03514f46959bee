// Stand-in for the WheelView library (not served; shrunk names as the app calls them): a list that
// shows three rows, snaps a row into the middle when scrolling stops, and reports the data index
// of that middle row. With looping on, the data repeats endlessly in both directions.
package com.wx.wheelview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.wx.wheelview.a.a_2;

import java.util.List;

public class WheelView extends ListView {

	/** Colours and sizes of the wheel; -1 keeps the default. */
	public static class d {
		/** Background colour. */
		public int a = -1;
		/** Text colour of the rows off the middle. */
		public int c = -1;
		/** Text colour of the middle row. */
		public int d = -1;
		/** Text size (sp) of the middle row. */
		public int f = -1;
	}

	/** Rows shown at once; the middle one is the selection. */
	public static final int WHEEL_SIZE = 3;
	private static final int LOOP_ROUNDS = 1000;

	private a_2 adapter;
	private boolean loop;
	private d style = new d();
	private int currentPosition;
	private final int itemHeight;

	private String extraText;
	private final Paint extraPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int extraMargin;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
				getResources().getDisplayMetrics());
		setVerticalScrollBarEnabled(false);
		setDivider(null);
		setDividerHeight(0);
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		setOverScrollMode(View.OVER_SCROLL_NEVER);
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					settle();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public int getItemHeight() {
		return itemHeight;
	}

	public d getStyle() {
		return style;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setWheelAdapter(a_2 adapter) {
		this.adapter = adapter;
		adapter.attach(this);
		setAdapter(adapter);
	}

	public void setWheelData(List<String> data) {
		adapter.setData(data);
		setSelection(0);
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			setSelection(currentPosition);
		}
	}

	public void setStyle(d style) {
		this.style = style;
		if (style.a != -1) {
			setBackgroundColor(style.a);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/** Puts the item with this data index into the middle row. */
	@Override
	public void setSelection(int index) {
		int size = adapter == null ? 0 : adapter.getDataSize();
		if (size == 0) {
			currentPosition = 0;
			return;
		}
		currentPosition = ((index % size) + size) % size;
		super.setSelection(topRow());
		adapter.notifyDataSetChanged();
	}

	/** The list row shown on top when the selection is in the middle. */
	private int topRow() {
		return loop ? adapter.getDataSize() * (LOOP_ROUNDS / 2) + currentPosition - WHEEL_SIZE / 2 : currentPosition;
	}

	/** The first layout, too, shows the selection in the middle, also one made before it. */
	@Override
	protected void layoutChildren() {
		if (getChildCount() == 0 && adapter != null && adapter.getDataSize() > 0) {
			super.setSelection(topRow());
		}
		super.layoutChildren();
	}

	/** Data index of the middle row. */
	public int getCurrentPosition() {
		return currentPosition;
	}

	/** Text drawn right of the middle row (a unit): colour (-1: middle-row colour), size and margin in px. */
	public void a(String text, int color, int textSize, int margin) {
		extraText = text;
		extraPaint.setColor(color != -1 ? color : (style.d != -1 ? style.d : Color.BLACK));
		extraPaint.setTextSize(textSize);
		extraMargin = margin;
		invalidate();
	}

	/** The list row count for the data size: endless when looping, else padded so the ends can reach the middle. */
	public int rowCount(int dataSize) {
		if (dataSize == 0) {
			return 0;
		}
		return loop ? dataSize * LOOP_ROUNDS : dataSize + WHEEL_SIZE - 1;
	}

	/** The data index shown in this list row, or -1 for a padding row. */
	public int dataIndex(int row, int dataSize) {
		if (dataSize == 0) {
			return -1;
		}
		if (loop) {
			return row % dataSize;
		}
		int index = row - WHEEL_SIZE / 2;
		return (index >= 0 && index < dataSize) ? index : -1;
	}

	/** True when this list row is the middle (selected) one. */
	public boolean isMiddleRow(int row) {
		int size = adapter == null ? 0 : adapter.getDataSize();
		return dataIndex(row, size) == currentPosition;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(itemHeight * WHEEL_SIZE, MeasureSpec.EXACTLY));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (extraText != null) {
			float baseline = getHeight() / 2f - (extraPaint.descent() + extraPaint.ascent()) / 2f;
			canvas.drawText(extraText, getWidth() / 2f + extraMargin, baseline, extraPaint);
		}
	}

	/** Snaps the nearest row into the middle and takes it as the selection. */
	private void settle() {
		View first = getChildAt(0);
		if (first == null || adapter == null) {
			return;
		}
		int top = getFirstVisiblePosition();
		int offset = first.getTop();
		if (offset != 0) {
			if (-offset > itemHeight / 2) {
				smoothScrollBy(itemHeight + offset, 100);
				top++;
			} else {
				smoothScrollBy(offset, 100);
			}
		}
		int index = dataIndex(top + WHEEL_SIZE / 2, adapter.getDataSize());
		if (index >= 0 && index != currentPosition) {
			currentPosition = index;
			adapter.notifyDataSetChanged();
		}
	}
}
