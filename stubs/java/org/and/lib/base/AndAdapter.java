// Stand-in for the org.and.lib adapter library (not served): the row holder types that
// BaseAdapter binds each list item through.
package org.and.lib.base;

import org.and.lib.aquery.AndQuery;

public final class AndAdapter {

	private AndAdapter() {
	}

	/** Binds one item to a row; the query is rooted at the row's view. */
	public interface IViewHolder<T> {
		void update(T item, int position, AndQuery query);
	}

	public static abstract class ViewHolder<T> implements IViewHolder<T> {
	}
}
