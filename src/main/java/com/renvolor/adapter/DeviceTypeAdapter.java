package com.renvolor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvolor.R;

/**
 * Popular brands of one device type, followed by a "more brands" item. The brand order is the
 * order of the name arrays in the ChooseCommon*BrandFragment screens, whose click positions index
 * those arrays; the last item opens the full brand list.
 */
public class DeviceTypeAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final String[] brands;
	private final String moreText;

	public DeviceTypeAdapter(Context context, String deviceType) {
		this.inflater = LayoutInflater.from(context);
		this.brands = context.getResources().getStringArray(brandArray(deviceType));
		this.moreText = context.getString(R.string.identify_more_brands);
	}

	private static int brandArray(String deviceType) {
		if ("AC".equals(deviceType)) {
			return R.array.identify_brands_ac;
		} else if ("NETBOX".equals(deviceType)) {
			return R.array.identify_brands_box;
		} else if ("DVD".equals(deviceType)) {
			return R.array.identify_brands_dvd;
		} else if ("PROJ".equals(deviceType)) {
			return R.array.identify_brands_proj;
		} else if ("FAN".equals(deviceType) || "PA".equals(deviceType)) {
			return R.array.identify_brands_fan;
		}
		return R.array.identify_brands_tv;
	}

	@Override
	public int getCount() {
		return brands.length + 1;
	}

	@Override
	public Object getItem(int position) {
		return position < brands.length ? brands[position] : moreText;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) inflater.inflate(R.layout.item_device_type, parent, false);
		}
		view.setText((String) getItem(position));
		return view;
	}
}
