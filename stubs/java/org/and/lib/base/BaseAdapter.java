// Stand-in for the org.and.lib adapter library (not served): a list adapter that inflates one row
// layout per item and binds it through the view holder its subclass creates.
package org.and.lib.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.and.lib.aquery.AndQuery;

public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {

	private final Context context;
	private final int layoutId;
	private List<T> items = new ArrayList<T>();

	public BaseAdapter(Context context, int layoutId) {
		this.context = context;
		this.layoutId = layoutId;
	}

	protected abstract AndAdapter.IViewHolder<T> createViewHolder();

	public void setItems(List<T> items) {
		this.items = (items == null) ? new ArrayList<T>() : items;
		notifyDataSetChanged();
	}

	public void setItems(T[] items) {
		setItems(items == null ? null : new ArrayList<T>(Arrays.asList(items)));
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AndAdapter.IViewHolder<T> holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
			holder = createViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (AndAdapter.IViewHolder<T>) convertView.getTag();
		}
		holder.update(getItem(position), position, new AndQuery(convertView));
		return convertView;
	}
}
