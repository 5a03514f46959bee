package com.renvolor.layout;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.renvolor.R;
import com.renvolor.data.Program;
import com.renvolor.data.Scene;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The adapter is a non-static inner class, so it can only be created through an instance of this
 * outer class; this factory supplies one.
 */
public class GroupedListAdapters {
	public static GroupedAdapter createAdapter(Context context,
			List<String> groups, List<Program> items) {
		GroupedListAdapters outer = new GroupedListAdapters();
		return outer.new GroupedAdapter(context, groups, items);
	}

	public class GroupedAdapter extends BaseExpandableListAdapter {
		private Context context;

		private List<String> groupNames;
		private List<List<Program>> childItems;
		private LayoutInflater inflater;

		public GroupedAdapter(Context context, List<String> groupList,
				List<Program> itemList) {
			this.context = context;
			// The context must be an Activity, or this cast throws ClassCastException.
			this.inflater = ((Activity) this.context).getLayoutInflater();
			this.populate(groupList, itemList);
		}

		public GroupedAdapter(Context context,
				List<Scene> scenes) {
			this.context = context;
			this.inflater = ((Activity) this.context).getLayoutInflater();
		}

		@Override
		public int getGroupCount() {
			return this.groupNames.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return this.childItems.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return this.groupNames.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return this.childItems.get(groupPosition).get(childPosition);
		}

		public Object getChildList(int groupPosition) {
			return this.childItems.get(groupPosition);
		}
		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions, so they change whenever the lists change; hasStableIds()
			// reports false to match.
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
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			// Inflate only when no recycled row is passed in; a reused row just gets its text
			// replaced.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.member_list, parent,
						false);
			}

			TextView indicator = (TextView) convertView
					.findViewById(R.id.content_001);
			indicator.setText(getGroup(groupPosition).toString());

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.member_child_item,
						parent, false);
			}
			TextView indicator = (TextView) convertView
					.findViewById(R.id.child_text);
			indicator.setText(this.childItems.get(groupPosition)
					.get(childPosition).getDisplayName());

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Items are grouped by getRoom() and shown under the group with that exact name. Items
		 * whose room matches no group are dropped, and a group with no items gets an empty list.
		 * For example, groups [A, B] and item rooms A, A, C give A two children, B none, and C is
		 * dropped.
		 */
		void populate(List<String> groups, List<Program> items) {
			this.groupNames = new ArrayList<String>();
			this.childItems = new ArrayList<List<Program>>();

			/* devices in the same group goes to the same item list */
			Map<String, List<Program>> map = new LinkedHashMap<String, List<Program>>();

			for (Program n : items) {
				String g = n.getRoom();

				if (!map.containsKey(g)) {
					List<Program> t = new ArrayList<Program>();
					t.add(n);

					map.put(g, t);
				} else
					map.get(g).add(n);

			}
			/* add each group with its item list, or an empty list if it has none */
			for (String gname : groups) {
				this.groupNames.add(gname);
				if (map.get(gname) != null) {
					this.childItems.add(map.get(gname));
				} else {
					ArrayList<Program> t = new ArrayList<Program>();
					childItems.add(t);
				}
			}

		}
	}
}
