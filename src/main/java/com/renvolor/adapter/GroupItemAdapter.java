package com.renvolor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import com.renvolor.R;

/**
 * One row per group (room) name: the room choosers of the photo result screen and the TV scene, and
 * the device list's move dialog.
 */
public class GroupItemAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<String> groupNames;

	public GroupItemAdapter(Context context, List<String> groupNames) {
		this.inflater = LayoutInflater.from(context);
		this.groupNames = groupNames;
	}

	@Override
	public int getCount() {
		return groupNames == null ? 0 : groupNames.size();
	}

	@Override
	public Object getItem(int position) {
		return groupNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_group_name, parent, false);
		}
		((TextView) convertView.findViewById(R.id.group_name)).setText(groupNames.get(position));
		return convertView;
	}
}
