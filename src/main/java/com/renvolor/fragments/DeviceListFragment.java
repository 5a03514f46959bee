/*
 * Shows rooms as groups of an expandable list and each room's devices as its children, built from
 * DeviceManager room names and the devices in the store. group_data and child_data are parallel
 * lists indexed by group position; the adapter, the move dialog and the remove callback all index
 * into them. After a tap on a group, only that group stays expanded, and its index is saved as the
 * last used one so it is reopened later. A long press turns on edit mode, in which the next child
 * tap only turns it off instead of opening a remote.
 */
package com.renvolor.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.renvolor.R;
import com.renvolor.adapter.DeviceExpandableAdapter2;
import com.renvolor.adapter.GroupItemAdapter;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Program;
import com.renvolor.DeviceManager;
import com.renvolor.device.BaseDeviceActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.and.lib.base.BaseV4Fragment;

public class DeviceListFragment extends BaseV4Fragment {
	private ExpandableListView expandableListView;
	private DeviceExpandableAdapter2 mDeviceListAdapter;

	private RelativeLayout warnLayout;
	private List<String> group_data = new ArrayList<String>();
	// 子数据
	private List<List<Program>> child_data = new ArrayList<List<Program>>();
	
	//当前场景名，恢复时展开对应分组
	public static String curSceneName;

	/**
	 * Fragments need a public no-argument constructor so Android can re-create them; data is then
	 * filled by onResume.
	 */
	public DeviceListFragment() {
	}

	public static DeviceListFragment newInstance() {
		DeviceListFragment fragment = new DeviceListFragment();
		// Data is built before attachment so initValue already finds the lists filled; the
		// arguments Bundle is empty.
		fragment.buildData(ServiceLocator.getInstance().getStore());
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	/*
	 * Data basis: there are rooms(set by user, or by default) and devices
	 * within rooms, i.e. "客厅" has "电视", "空调"; "卧室“ has "空调2", "空调3", etc.
	 * 
	 * First build an inverse map: room->device list. this is for display--one
	 * room per line
	 */
	void buildData(DataRepository store) {
		// Group order follows listRoomNames and every listed room gets a group, even an empty one:
		// rooms [A, B] with devices in A and C give A with its devices, B with none, and C's
		// devices are not shown.
		List<String> rooms = DeviceManager.listRoomNames();
		List<Program> devices = store.loadDevices();
		// Fresh lists are made on each call, so an adapter holding the old ones sees the new data
		// only after setData, as onResume does.
		group_data = new ArrayList<String>();
		child_data = new ArrayList<List<Program>>();

		// make the map: room->device list
		Map<String, List<Program>> RoomDeviceMap = new LinkedHashMap<String, List<Program>>();	//使用LinkedHashMap保持数据有序//
		for (Program p : devices) {
			// Devices are keyed by getRoom(). Only names that also appear in listRoomNames reach
			// child_data.
			String room = p.getRoom();
			if (!RoomDeviceMap.containsKey(room)) {
				List<Program> l = new ArrayList<Program>();
				l.add(p);
				RoomDeviceMap.put(room, l);
			} else {
				RoomDeviceMap.get(room).add(p);
			}
		}
		
		for (String room : rooms) {
			group_data.add(room);
			if (RoomDeviceMap.get(room) != null) {
				child_data.add(RoomDeviceMap.get(room));
			} else {
				child_data.add(new ArrayList<Program>());
			}
		}
	}

	@Override
	public int contentView() {
		return R.layout.main_device_list_fragment;
	}

	@Override
	public void findViewsById() {
		expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
		warnLayout = (RelativeLayout) findViewById(R.id.warn_layout);
	}

	@Override
	public void initValue() {

		// 数据和适配器关联
		mDeviceListAdapter = new DeviceExpandableAdapter2(getActivity(), group_data, child_data);
		expandableListView.setAdapter(mDeviceListAdapter);
		// The group is expanded only when the stored index is below the group count; e.g. index 3
		// with two rooms expands nothing.
		int index = ServiceLocator.getInstance().getStore().getLastUsedDeviceIndex();
		if(group_data.size() > index) {
			expandableListView.expandGroup(index);	
		}
		
	}

	@Override
	public void initListener() {

		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// In edit mode the tap is spent on leaving edit mode, and no remote opens.
				if (!mDeviceListAdapter.isEditMode()) {
					showDeviceRemoter(child_data.get(groupPosition), childPosition);
				} else {
					mDeviceListAdapter.setEditMode(false);
					mDeviceListAdapter.notifyDataSetChanged();
				}
				return false;
			}
		});
		expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int index) {
				groupExpand(index);
			}
		});
		
		// Returning true consumes the long press; a long press while already in edit mode changes
		// nothing.
		expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if(!mDeviceListAdapter.isEditMode()){
					mDeviceListAdapter.setEditMode(true);
					mDeviceListAdapter.notifyDataSetChanged();
				}
				return true;
			}
		});

		mDeviceListAdapter.setOnMoveToGroupListener(new DeviceExpandableAdapter2.OnMoveToGroupListener(){
			@Override
			public void onMoveToGroup(final int groupPosition, final int childPosition) {
				RelativeLayout title = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_move_to_title, null);
				ListView listView = new ListView(getActivity());
				listView.setAdapter(new GroupItemAdapter(getActivity(),group_data));

				// show() returns the dialog, kept final so both the cancel icon and a room tap can
				// close it.
				final AlertDialog dialog = new AlertDialog.Builder(getActivity())
											.setCustomTitle(title)
											.setView(listView).show();
				
				ImageView cancelBtn = (ImageView) title.findViewById(R.id.cancel_btn);
				cancelBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						dialog.cancel();
					}
				});
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The device moves from its old group's list to the chosen one and is
						// saved with its new room.
						Program device = child_data.get(groupPosition).remove(childPosition);
						device.setRoom(group_data.get(position));
						child_data.get(position).add(device);
						// Picking the device's current room removes and re-appends it, moving it
						// to the end of that room's list; the new room is saved through the store.
						ServiceLocator.getInstance().getStore().updateDevice(device);
						mDeviceListAdapter.notifyDataSetChanged();
						dialog.cancel();
					}});
			}
		});
		
		mDeviceListAdapter.setOnDeviceRemoveListener(new DeviceExpandableAdapter2.OnDeviceRemoveListener(){
			@Override
			public void onDeviceRemove(int groupPosition, int childPosition) {
				// The device leaves both the displayed list and the store before the adapter
				// refreshes.
				Program device = child_data.get(groupPosition).remove(childPosition);
                ServiceLocator.getInstance().getStore().removeDevice(device);
                mDeviceListAdapter.notifyDataSetChanged();
			}});
	}

	/**
	 * Collapses every group except index and stores index as the last used group, which initValue
	 * expands next time.
	 */
	private void groupExpand(int index) {
		for (int i = 0; i < mDeviceListAdapter.getGroupCount(); i++) {

			if (i != index) {
				expandableListView.collapseGroup(i);
			} else {
				ServiceLocator.getInstance().getStore().setLastUsedDeviceIndex(index);
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skipped until initValue has created the adapter, so the first resume relies on the data
		// built by newInstance.
		if (mDeviceListAdapter != null) {
			buildData(ServiceLocator.getInstance().getStore());
			// With no rooms at all, the list is hidden and the warning layout shown.
			if (group_data.size() != 0) {
				mDeviceListAdapter.setData(group_data, child_data);
				mDeviceListAdapter.notifyDataSetChanged();
				expandableListView.setVisibility(View.VISIBLE);
				warnLayout.setVisibility(View.GONE);
				if(DeviceListFragment.curSceneName != null) {
					// A name not among the rooms gives -1 and leaves the expansion unchanged; a
					// match is expanded and the other groups collapsed.
					int i = group_data.indexOf(DeviceListFragment.curSceneName);
					if (i != -1) {
						expandableListView.expandGroup(i);
						groupExpand(i);
					}
				}
			} else {
				expandableListView.setVisibility(View.GONE);
				warnLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void showDeviceRemoter(List<Program> devices, int position) {
		// When the intent comes back null, nothing is started.
		Intent intent = BaseDeviceActivity.createDeviceIntent(devices.get(position), getActivity());

		if (intent != null)
			startActivity(intent);
	}

}
