/*
 * Inflates an item layout once, tags its root with this holder so a recycled row hands the same
 * holder back, and caches child views by id so later lookups skip findViewById. The setters fetch
 * a child through that cache, cast it to the widget type and return the holder so calls can be
 * chained.
 */
package com.renvolor.searchview.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
	private View root;

	// 按资源id缓存已查找到的子View
	private SparseArray<View> views;

	public ViewHolder(Context context, int layoutResId, ViewGroup parent, int position) {
		root = LayoutInflater.from(context).inflate(layoutResId, parent, false);
		views = new SparseArray<View>();
		// obtain reads this tag back when the row is recycled.
		root.setTag(this);
	}

	// 构造Holder
	public static ViewHolder obtain(Context context, View convertView,
			int layoutResId, ViewGroup parent, int position) {
		// For a recycled view, layoutResId and position go unused and its tag must hold a
		// ViewHolder.
		return convertView == null ? new ViewHolder(context, layoutResId,parent, position) : (ViewHolder) convertView.getTag();
	}

	public View getRootView() {
		return root;
	}

	// 通过资源id找到item布局上对应的view
	public <T extends View> T findView(int viewId) {
		View view = views.get(viewId);
		if (view == null) {
			view = root.findViewById(viewId);
			// A null result is stored too, but get then returns null again, so that id is searched
			// on every call.
			views.put(viewId, view);
		}
		return (T) view;
	}

	// 为TextView设置内容
	public ViewHolder setText2(int viewId, String value) {
		TextView view = findView(viewId);
		((TextView) view).setText(value);
		return this;
	}

	// 为ImageView设置资源
	public ViewHolder setImageResource2(int viewId, int resId) {
		View view = findView(viewId);
		((ImageView) view).setImageResource(resId);
		return this;
	}

	// 为ImageView设置图片
	public ViewHolder setImageBitmap2(int viewId, Bitmap bm) {
		ImageView view = findView(viewId);
		((ImageView) view).setImageBitmap(bm);
		return this;
	}
}
