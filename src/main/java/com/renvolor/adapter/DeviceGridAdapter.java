package com.renvolor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvolor.R;

/**
 * Icon grid of the device types (add a device) or of the scene types (add a scene). The order of
 * the items is the order the pickers' click positions follow: cable, AC, TV, network box, DVD,
 * projector, fan, amplifier; and "Watch TV", "Watch Disk", "Online Video".
 */
public class DeviceGridAdapter extends BaseAdapter {

	private static final int[] DEVICE_ICONS = { R.drawable.icon_cable, R.drawable.icon_ac, R.drawable.icon_tv,
			R.drawable.icon_box, R.drawable.icon_dvd, R.drawable.icon_proj, R.drawable.icon_fan, R.drawable.icon_pa };
	private static final int[] DEVICE_NAMES = { R.string.device_cable, R.string.identify_device_ac, R.string.device_tv,
			R.string.device_box, R.string.device_dvd, R.string.identify_device_proj, R.string.identify_device_fan,
			R.string.identify_device_pa };

	private static final int[] SCENE_ICONS = { R.drawable.icon_tv, R.drawable.icon_dvd, R.drawable.icon_box };
	private static final int[] SCENE_NAMES = { R.string.activity_tv_title, R.string.activity_dvd_title,
			R.string.activity_box_title };

	private final LayoutInflater inflater;
	private final Context context;
	private final int[] icons;
	private final int[] names;

	/**
	 * @param showDevices true for the device types, false for the scene types
	 */
	public DeviceGridAdapter(Context context, boolean showDevices) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.icons = showDevices ? DEVICE_ICONS : SCENE_ICONS;
		this.names = showDevices ? DEVICE_NAMES : SCENE_NAMES;
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return context.getString(names[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.item_device_grid, parent, false);
		}
		((ImageView) view.findViewById(R.id.device_grid_icon)).setImageResource(icons[position]);
		((TextView) view.findViewById(R.id.device_grid_name)).setText(names[position]);
		return view;
	}
}
