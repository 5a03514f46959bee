/*
 * Feeds an ExpandableListView with named groups, each header showing its child count, and Program
 * rows showing a type icon and a display name. An edit-mode flag decides whether each row shows
 * its move and delete buttons. Their clicks go to the two registered listeners with the row's
 * group and child positions, and the listener acts on the data. setData and setEditMode only
 * change fields, so the list shows their effect after notifyDataSetChanged.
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
 * The device list of the main screen: rooms as groups, their devices as children. In edit mode
 * each device row shows a "move to another room" and a "delete" button, reported through the two
 * listeners with the row's group and child positions.
 */
public class DeviceExpandableAdapter2 extends BaseExpandableListAdapter {

	public interface OnMoveToGroupListener {
		void onMoveToGroup(int groupPosition, int childPosition);
	}

	public interface OnDeviceRemoveListener {
		void onDeviceRemove(int groupPosition, int childPosition);
	}

	private LayoutInflater inflater;
	private List<String> groups;
	private List<List<Program>> children;
	private boolean editMode = false;
	private OnMoveToGroupListener moveToGroupListener;
	private OnDeviceRemoveListener deviceRemoveListener;

	public DeviceExpandableAdapter2(Context context, List<String> groups, List<List<Program>> children) {
		this.inflater = LayoutInflater.from(context);
		this.groups = groups;
		this.children = children;
	}

	/**
	 * Replaces both lists without redrawing. groups and children must have the same length,
	 * because each group position indexes both.
	 */
	public void setData(List<String> groups, List<List<Program>> children) {
		this.groups = groups;
		this.children = children;
	}

	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * Takes effect on the next bind, that is, after the owner calls notifyDataSetChanged.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public void setOnMoveToGroupListener(OnMoveToGroupListener listener) {
		this.moveToGroupListener = listener;
	}

	public void setOnDeviceRemoveListener(OnDeviceRemoveListener listener) {
		this.deviceRemoveListener = listener;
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
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled header keeps its old name and count, so both are set on every bind below.
			convertView = inflater.inflate(R.layout.item_device_list_group, parent, false);
		}
		((TextView) convertView.findViewById(R.id.device_group_name)).setText(groups.get(groupPosition));
		((TextView) convertView.findViewById(R.id.device_group_count)).setText(
				String.valueOf(children.get(groupPosition).size()));
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_device_list_child, parent, false);
		}
		Program device = children.get(groupPosition).get(childPosition);
		((ImageView) convertView.findViewById(R.id.device_icon)).setImageResource(iconFor(device.getType()));
		((TextView) convertView.findViewById(R.id.device_name)).setText(device.getDisplayName());
		View moveButton = convertView.findViewById(R.id.device_move_btn);
		View removeButton = convertView.findViewById(R.id.device_remove_btn);
		// GONE rather than INVISIBLE, so outside edit mode the buttons take no space in the row.
		moveButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
		removeButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
		// New listeners are set on every bind because rows are recycled. Each listener keeps the
		// positions of its own bind, so after the data changes the list must be redrawn before
		// those positions are right again.
		moveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click with no listener registered does nothing.
				if (moveToGroupListener != null) {
					moveToGroupListener.onMoveToGroup(groupPosition, childPosition);
				}
			}
		});
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (deviceRemoveListener != null) {
					deviceRemoveListener.onDeviceRemove(groupPosition, childPosition);
				}
			}
		});
		return convertView;
	}

	private static int iconFor(String type) {
		// Types are matched by uppercase prefix in the order below: "Tv_Living" gives icon_tv,
		// "projector" gives icon_proj, and null or an unknown type falls back to the generic icon.
		String t = (type == null) ? "" : type.toUpperCase();
		if (t.startsWith("TV")) {
			return R.drawable.icon_tv;
		} else if (t.startsWith("DVD")) {
			return R.drawable.icon_dvd;
		} else if (t.startsWith("NETBOX")) {
			return R.drawable.icon_box;
		} else if (t.startsWith("CABLE")) {
			return R.drawable.icon_cable;
		} else if (t.startsWith("AC")) {
			return R.drawable.icon_ac;
		} else if (t.startsWith("FAN")) {
			return R.drawable.icon_fan;
		} else if (t.startsWith("PA")) {
			return R.drawable.icon_pa;
		} else if (t.startsWith("PROJ")) {
			return R.drawable.icon_proj;
		}
		return R.drawable.icon;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
