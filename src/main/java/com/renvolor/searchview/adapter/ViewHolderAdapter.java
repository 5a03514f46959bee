/*
 * Adapts a list to rows by letting ViewHolder create or reuse each row and leaving only bindView
 * to subclasses; getView obtains the holder, binds the position into it and returns the holder's
 * root.
 */
package com.renvolor.searchview.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

//抽象出重复的getView方法代码
public abstract class ViewHolderAdapter<T> extends BaseAdapter{
	protected Context context;
	protected List<T> items;
	protected int layoutResId;

	public ViewHolderAdapter(Context context, List<T> items, int layoutResId) {
		this.context = context;
		this.items = items;
		this.layoutResId = layoutResId;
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
		// The row id is the position itself, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = ViewHolder.obtain(context, convertView, layoutResId,parent, position);
		bindView(viewHolder, position);
		return viewHolder.getRootView();
	}

	/**
	 * Only swaps the reference; the list redraws after notifyDataSetChanged.
	 */
	public void setItems(List<T> items) {
		this.items = items;
	}

	// 将第position项的数据绑定到viewHolder的各个View上
	public abstract void bindView(ViewHolder viewHolder, int position);

}
