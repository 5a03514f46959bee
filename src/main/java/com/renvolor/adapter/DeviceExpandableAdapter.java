/*
 * Feeds an ExpandableListView with one group per kind title and the Program entries under each,
 * and marks one child per group as chosen with a selected or unselected icon. The chosen positions
 * live in an int array sized once from the groups list, and every entry starts at 0. selectChild
 * updates an entry and triggers a redraw, and getChildView compares each row's position with that
 * entry.
 */
package com.renvolor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvolor.R;
import com.renvolor.data.Program;

import java.util.List;

/**
 * Device kinds as groups (their titles), the room's devices of each kind as children. One child
 * per group is marked as chosen: the first at the start, then the one given to selectChild.
 */
public class DeviceExpandableAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private List<String> groups;
	private List<List<Program>> children;
	/** The chosen child position of each group. */
	private int[] selected;

	public DeviceExpandableAdapter(Context context, List<String> groups, List<List<Program>> children) {
		this.inflater = LayoutInflater.from(context);
		this.groups = groups;
		this.children = children;
		// The size comes from the group count at construction, so the groups list must keep that
		// size. Java zero-fills the array, so child 0 starts as the chosen one in every group.
		this.selected = new int[groups.size()];
	}

	/**
	 * Marks the child as the chosen one of its group and redraws the list.
	 */
	public void selectChild(int groupPosition, int childPosition) {
		// Group positions out of range are ignored. The child position is not checked, and a value
		// past the end of the list leaves no row marked.
		if (groupPosition >= 0 && groupPosition < selected.length) {
			selected[groupPosition] = childPosition;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups, and hasStableIds() returns false, so the list does not
		// rely on them.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_device_group, parent, false);
		}
		((TextView) convertView.findViewById(R.id.group_name)).setText(groups.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_device_child, parent, false);
		}
		// Recycled rows keep their old text and icon, so both are set on every bind.
		Program device = children.get(groupPosition).get(childPosition);
		((TextView) convertView.findViewById(R.id.child_name)).setText(device.getDisplayName());
		((ImageView) convertView.findViewById(R.id.child_selected)).setImageResource(
				selected[groupPosition] == childPosition ? R.drawable.selected : R.drawable.unselected);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
