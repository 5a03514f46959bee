/*
 * Shows the devices of a shared List<Program> as rows: count and items come straight from that
 * list and item ids are positions. Each row reuses the recycled view when one is given and fills
 * its two text views with the device's room and display name. The constructor keeps the list
 * reference itself, so changes to it show once the adapter is notified.
 */
package com.renvolor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvolor.R;
import com.renvolor.data.Program;

import java.util.List;

/**
 * The devices offered by a remote screen's device-switch popup: one row per device, showing its
 * room and name.
 */
public class GroupAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Program> devices;

	public GroupAdapter(Context context, List<Program> devices) {
		this.inflater = LayoutInflater.from(context);
		this.devices = devices;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The parent is passed only for layout parameters; the list view attaches the row
			// itself, so attachToRoot stays false.
			convertView = inflater.inflate(R.layout.item_switch_device, parent, false);
		}
		Program device = devices.get(position);
		((TextView) convertView.findViewById(R.id.switch_device_room)).setText(device.getRoom());
		((TextView) convertView.findViewById(R.id.switch_device_name)).setText(device.getDisplayName());
		return convertView;
	}
}
