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
 * One row per scene (room) name, for the room chooser popup of the photo result screen.
 */
public class SceneGroupAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<String> sceneNames;

	public SceneGroupAdapter(Context context, List<String> sceneNames) {
		this.inflater = LayoutInflater.from(context);
		this.sceneNames = sceneNames;
	}

	@Override
	public int getCount() {
		return sceneNames == null ? 0 : sceneNames.size();
	}

	@Override
	public Object getItem(int position) {
		return sceneNames.get(position);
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
		((TextView) convertView.findViewById(R.id.group_name)).setText(sceneNames.get(position));
		return convertView;
	}
}
