package com.renvolor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvolor.R;

import java.util.List;

/**
 * The rooms a device can be moved to, one row per room name, in the device list's move dialog.
 */
public class MoveToGroupAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<String> groups;

	public MoveToGroupAdapter(Context context, List<String> groups) {
		this.inflater = LayoutInflater.from(context);
		this.groups = groups;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_move_to_group, parent, false);
		}
		((TextView) convertView.findViewById(R.id.move_group_name)).setText(groups.get(position));
		return convertView;
	}
}
