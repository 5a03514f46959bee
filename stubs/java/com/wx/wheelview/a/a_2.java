// Stand-in for the WheelView library (not served; shrunk name as the app uses it): the text
// adapter of a WheelView, one row per string.
package com.wx.wheelview.a;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wx.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public class a_2 extends BaseAdapter {

	private static final int TEXT_SIZE_SP = 16;

	private final Context context;
	private WheelView wheel;
	private List<String> data = new ArrayList<String>();

	public a_2(Context context) {
		this.context = context;
	}

	/** Called by the wheel this adapter is set on. */
	public void attach(WheelView wheel) {
		this.wheel = wheel;
	}

	public void setData(List<String> data) {
		this.data = (data == null) ? new ArrayList<String>() : data;
		notifyDataSetChanged();
	}

	public int getDataSize() {
		return data.size();
	}

	@Override
	public int getCount() {
		return wheel == null ? data.size() : wheel.rowCount(data.size());
	}

	@Override
	public String getItem(int position) {
		int index = wheel == null ? position : wheel.dataIndex(position, data.size());
		return index < 0 ? "" : data.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text = (TextView) convertView;
		if (text == null) {
			text = new TextView(context);
			text.setGravity(Gravity.CENTER);
			text.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					wheel == null ? ViewGroup.LayoutParams.WRAP_CONTENT : wheel.getItemHeight()));
		}
		text.setText(getItem(position));
		WheelView.d style = wheel == null ? new WheelView.d() : wheel.getStyle();
		boolean middle = wheel != null && wheel.isMiddleRow(position);
		if (middle) {
			text.setTextColor(style.d != -1 ? style.d : Color.BLACK);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.f != -1 ? style.f : TEXT_SIZE_SP);
		} else {
			text.setTextColor(style.c != -1 ? style.c : Color.GRAY);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
		}
		return text;
	}
}
