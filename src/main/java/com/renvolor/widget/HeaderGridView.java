/*
 * Adds full-width header and footer rows to a grid. Each added view is stored with its data and
 * clickable flag, inside a container that stretches to the grid width. setAdapter wraps the
 * caller's adapter in HeaderViewGridAdapter, which gives every header and footer a whole row of
 * cells. In those rows the first cell holds the container and the rest hold invisible fillers, and
 * the item rows are padded to a full row. The wrapper listens to the caller's adapter while the
 * grid is attached. Click positions are mapped back to item positions through the wrapper.
 */
package com.renvolor.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView with full-width header and footer rows. Each header or footer takes a whole row; the
 * item click listener gets the position in the wrapped adapter, so callers count from their first
 * item. Clicks on headers and footers are not passed on.
 */
public class HeaderGridView extends GridView {

	/**
	 * Data is what getItem returns for the row's first cell; isSelectable decides isEnabled there.
	 */
	private static class FixedViewInfo {
		View view;
		ViewGroup container;
		Object data;
		boolean isSelectable;
	}

	private final ArrayList<FixedViewInfo> headerViewInfos = new ArrayList<FixedViewInfo>();
	private final ArrayList<FixedViewInfo> footerViewInfos = new ArrayList<FixedViewInfo>();
	/**
	 * Null until an adapter is set; headers added earlier are still shown because the wrapper
	 * reads the lists whenever it counts.
	 */
	private HeaderViewGridAdapter wrapper;

	public HeaderGridView(Context context) {
		super(context);
	}

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addHeaderView(View v) {
		addHeaderView(v, null, true);
	}

	public void addHeaderView(View v, Object data, boolean isSelectable) {
		// When an adapter is already set, notifying makes the grid recount its cells.
		headerViewInfos.add(createInfo(v, data, isSelectable));
		if (wrapper != null) {
			wrapper.notifyDataSetChanged();
		}
	}

	public void addFooterView(View v) {
		addFooterView(v, null, true);
	}

	public void addFooterView(View v, Object data, boolean isSelectable) {
		footerViewInfos.add(createInfo(v, data, isSelectable));
		if (wrapper != null) {
			wrapper.notifyDataSetChanged();
		}
	}

	public int getHeaderViewCount() {
		return headerViewInfos.size();
	}

	public int getFooterViewCount() {
		return footerViewInfos.size();
	}

	private FixedViewInfo createInfo(View v, Object data, boolean isSelectable) {
		FixedViewInfo info = new FixedViewInfo();
		// Each view is given its own container, which is the view the grid actually shows in the
		// row's first cell.
		FullWidthLayout container = new FullWidthLayout(getContext());
		if (v.getLayoutParams() == null) {
			v.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		container.addView(v);
		info.view = v;
		info.container = container;
		info.data = data;
		info.isSelectable = isSelectable;
		return info;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old wrapper stops listening so the replaced adapter no longer drives this grid.
		if (wrapper != null) {
			wrapper.observe(false);
		}
		if (adapter == null) {
			wrapper = null;
			super.setAdapter(null);
			return;
		}
		// The wrapper's constructor starts listening to the adapter at once.
		wrapper = new HeaderViewGridAdapter(adapter);
		super.setAdapter(wrapper);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Changes made while detached were not heard, so the grid is refreshed on attach.
		if (wrapper != null) {
			wrapper.observe(true);
			wrapper.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (wrapper != null) {
			wrapper.observe(false);
		}
	}

	@Override
	public ListAdapter getAdapter() {
		// Callers get their own adapter back, not the wrapper.
		return wrapper != null ? wrapper.wrapped : super.getAdapter();
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		if (listener == null) {
			super.setOnItemClickListener(null);
			return;
		}
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With 3 columns and one header, positions 0 to 2 are the header row and position
				// 3 is item 0.
				int itemPosition = wrapper != null ? wrapper.toItemPosition(position) : position;
				if (itemPosition >= 0) {
					listener.onItemClick(parent, view, itemPosition, id);
				}
			}
		});
	}

	private int columns() {
		int n = getNumColumns();
		// A column count of zero or less is treated as one, so the cell arithmetic never divides
		// by zero.
		return n > 0 ? n : 1;
	}

	/** Stretches its child over the whole grid width, whatever column it sits in. */
	private class FullWidthLayout extends FrameLayout {
		FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The grid's content width; it is 0 before the grid is measured, and then the
			// container keeps its own spec.
			int targetWidth = HeaderGridView.this.getMeasuredWidth()
					- HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
			if (targetWidth > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Lays headers, items and footers out in grid cells: a header or footer fills the first cell of
	 * its row and the rest of that row holds invisible fillers of the same height.
	 */
	private class HeaderViewGridAdapter extends android.widget.BaseAdapter {
		private final ListAdapter wrapped;

		/**
		 * Passes changes in the wrapped adapter on to the grid.
		 */
		private final DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		};
		private boolean observing;

		HeaderViewGridAdapter(ListAdapter adapter) {
			wrapped = adapter;
			observe(true);
		}

		void observe(boolean on) {
			// Registering the same observer twice would throw, so repeated calls are ignored.
			if (on == observing) {
				return;
			}
			observing = on;
			if (on) {
				wrapped.registerDataSetObserver(observer);
			} else {
				wrapped.unregisterDataSetObserver(observer);
			}
		}

		private int headerCells() {
			return headerViewInfos.size() * columns();
		}

		private int itemCells() {
			int count = wrapped.getCount();
			// With 7 items and 3 columns this gives 9 cells, the last two being fillers.
			int n = columns();
			// The last item row is padded so that footers start on a row of their own.
			return ((count + n - 1) / n) * n;
		}

		/** Position in the wrapped adapter, or -1 for headers, fillers and footers. */
		int toItemPosition(int position) {
			// With 3 columns and one header, position 5 gives item 2, and position 0 gives -1.
			int p = position - headerCells();
			if (p >= 0 && p < wrapped.getCount()) {
				return p;
			}
			return -1;
		}

		@Override
		public int getCount() {
			// One header, 7 items, 3 columns and one footer give 3 + 9 + 3 = 15 cells.
			return headerCells() + itemCells() + footerViewInfos.size() * columns();
		}

		@Override
		public Object getItem(int position) {
			int p = position - headerCells();
			if (p < 0) {
				// Only the first cell of a header row returns its data; the filler cells give
				// null.
				return position % columns() == 0 ? headerViewInfos.get(position / columns()).data : null;
			}
			if (p < wrapped.getCount()) {
				return wrapped.getItem(p);
			}
			int f = p - itemCells();
			if (f >= 0 && f % columns() == 0) {
				return footerViewInfos.get(f / columns()).data;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			int p = toItemPosition(position);
			return p >= 0 ? wrapped.getItemId(p) : -1;
		}

		@Override
		public boolean hasStableIds() {
			return wrapped.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Fillers and the non-first cells of header and footer rows are never enabled.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			int p = position - headerCells();
			if (p < 0) {
				return position % columns() == 0 && headerViewInfos.get(position / columns()).isSelectable;
			}
			if (p < wrapped.getCount()) {
				return wrapped.isEnabled(p);
			}
			int f = p - itemCells();
			return f >= 0 && f % columns() == 0 && footerViewInfos.get(f / columns()).isSelectable;
		}

		@Override
		public int getViewTypeCount() {
			// One more type than the wrapped adapter reports.
			return wrapped.getViewTypeCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			int p = toItemPosition(position);
			if (p >= 0) {
				return wrapped.getItemViewType(p);
			}
			// Headers, fillers and footers are not recycled.
			return IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int n = columns();
			int p = position - headerCells();
			if (p < 0) {
				// position / n is the header row and position % n the column within it.
				return fixedCell(headerViewInfos.get(position / n), position % n, parent);
			}
			if (p < wrapped.getCount()) {
				return wrapped.getView(p, convertView, parent);
			}
			int f = p - itemCells();
			if (f < 0) {
				// Padding after the last item
				View filler = new View(parent.getContext());
				filler.setVisibility(View.INVISIBLE);
				// p - p % n is the first item of this row, so with 3 columns filler 7 takes the
				// height of item 6 and the row keeps its height.
				filler.setMinimumHeight(rowHeight(p - p % n));
				return filler;
			}
			return fixedCell(footerViewInfos.get(f / n), f % n, parent);
		}

		private int rowHeight(int firstItemOfRow) {
			int start = headerCells() + firstItemOfRow;
			int firstVisible = getFirstVisiblePosition();
			// Looks the item up among the on-screen children; if it is off screen or not yet laid
			// out, the height is 0.
			View first = getChildAt(start - firstVisible);
			return first != null ? first.getHeight() : 0;
		}

		private View fixedCell(FixedViewInfo info, int column, ViewGroup parent) {
			if (column == 0) {
				return info.container;
			}
			View filler = new View(parent.getContext());
			filler.setVisibility(View.INVISIBLE);
			// Uses the container's height from its last layout, which is 0 before it has been laid
			// out.
			filler.setMinimumHeight(info.container.getHeight());
			return filler;
		}
	}
}
