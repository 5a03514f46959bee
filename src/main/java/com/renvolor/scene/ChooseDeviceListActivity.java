/*
 * Lets the user pick one TV and one companion device (cable box, DVD player or network box, by the
 * "activity_type" extra) in the room named by the "scene" extra, and stores them as a two-device
 * scene. initListener sorts the room's devices by type, builds a two-group expandable list and
 * gives each shown group the first child as default; onChildClick records later picks in
 * childSelected. OK passes the two picked indexes to the matching save method, which updates the
 * stored scene for that room and type or creates one. A successful save sets finishSceneFlow so
 * earlier screens of the flow close on restart.
 */
package com.renvolor.scene;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;

import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.adapter.DeviceExpandableAdapter;
import com.renvolor.app.CommandSender;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Program;
import com.renvolor.data.Scene;
import com.renvolor.layout.ToastHelper;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.widget.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class ChooseDeviceListActivity extends BaseActivity implements
		OnClickListener, OnChildClickListener {
	private ExpandableListView tv_device_listview;
	private List<Program> tvDevicesInRoom;
	private List<Program> cableDevicesInRoom;
	private List<Program> dvdDevicesInRoom;
	private List<Program> netBoxDevicesInRoom;
	private DeviceExpandableAdapter deviceAdapter;

	private String activityType;
	private String roomName;

	/**
	 * Picked child index per device kind, indexed by the four group constants below; -1 means
	 * nothing picked, and only the two kinds shown for the current activity type get a default of
	 * 0.
	 */
	private int[] childSelected = new int[4];

	/**
	 * These index childSelected by device kind, not by list position: for each of the three
	 * activity types the TV group sits at list position 0 and the companion group at position 1,
	 * whatever its constant.
	 */
	private final int tvDevicesGroup = 0;
	private final int cableDevicesGroup = 1;
	private final int dvdDevicesGroup = 2;
	private final int netBoxDevicesGroup = 3;

	@Override
	public int contentView() {
		return R.layout.scene_choose_device;
	}

	@Override
	public void findViewsById() {
		tv_device_listview = (ExpandableListView) findViewById(R.id.tv_device_listview);
		tv_device_listview.setGroupIndicator(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("SceneChooseDevice");
		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("SceneChooseDevice");
		AnalyticsTracker.onPause(this);
	}

	/**
	 * When a save has set finishSceneFlow, coming back to this screen closes it instead of showing
	 * it again.
	 */
	@Override
	protected void onRestart() {
		// 标志为真时直接关闭页面
		if (true == DeviceManager.finishSceneFlow) {
			finish();
		}
		super.onRestart();
	}

	@Override
	public void initListener() {

		// Every kind starts as not picked; the defaults for the current activity type are applied
		// further down.
		for (int i = 0; i < childSelected.length; ++i)
			childSelected[i] = -1;

		// activityType must be present, because every handler here compares it without a null
		// check; initListener also needs tv_device_listview from findViewsById.
		activityType = getIntent().getStringExtra("activity_type");
		roomName = getIntent().getStringExtra("scene");

		// 取出各种类型的设备列表。
		List<Program> allDevicesInRoom = DeviceManager
				.listDevicesInRoom(roomName);

		tvDevicesInRoom = new ArrayList<Program>();
		cableDevicesInRoom = new ArrayList<Program>();
		dvdDevicesInRoom = new ArrayList<Program>();
		netBoxDevicesInRoom = new ArrayList<Program>();

		// Type matching ignores case, so "tv" and "TV" land in the same list; devices of any other
		// type are dropped and never shown.
		for (int i = 0; i < allDevicesInRoom.size(); ++i) {
			Program p = allDevicesInRoom.get(i);
			if (p.getType().equalsIgnoreCase("TV"))
				tvDevicesInRoom.add(p);
			else if (p.getType().equalsIgnoreCase("CABLE"))
				cableDevicesInRoom.add(p);
			else if (p.getType().equalsIgnoreCase("DVD"))
				dvdDevicesInRoom.add(p);
			else if (p.getType().equalsIgnoreCase("NETBOX"))
				netBoxDevicesInRoom.add(p);
		}

		// Expandable列表的Group名称列表。
		List<String> groupList = new ArrayList<String>();
		// Each known type shows the TV group first and its companion second and picks index 0 in
		// both, so OK works without a tap when both lists are non-empty; an unknown type leaves
		// the list empty and every pick at -1.
		if (activityType.equalsIgnoreCase("Watch TV")) {
			groupList.add(getApplicationContext().getString(R.string.device_tv));
			groupList.add(getApplicationContext().getString(
					R.string.device_cable));
			childSelected[tvDevicesGroup] = 0;
			childSelected[cableDevicesGroup] = 0;
		} else if (activityType.equalsIgnoreCase("Watch Disk")) {
			groupList.add(getApplicationContext().getString(R.string.device_tv));
			groupList.add(getApplicationContext().getString(
					R.string.device_dvd));
			childSelected[tvDevicesGroup] = 0;
			childSelected[dvdDevicesGroup] = 0;
		} else if (activityType.equalsIgnoreCase("Online Video")) {
			groupList.add(getApplicationContext().getString(R.string.device_tv));
			groupList.add(getApplicationContext().getString(
					R.string.device_box));
			childSelected[tvDevicesGroup] = 0;
			childSelected[netBoxDevicesGroup] = 0;
		}

		// Expandable列表的Child设备列表。
		List<List<Program>> childList = new ArrayList<List<Program>>();
		// Child lists go in the same order as the group names, which is what lets onChildClick
		// treat position 0 as TVs and position 1 as the companion kind.
		if (activityType.equalsIgnoreCase("Watch TV")) {
			childList.add(tvDevicesInRoom);
			childList.add(cableDevicesInRoom);
		} else if (activityType.equalsIgnoreCase("Watch Disk")) {
			childList.add(tvDevicesInRoom);
			childList.add(dvdDevicesInRoom);
		} else if (activityType.equalsIgnoreCase("Online Video")) {
			childList.add(tvDevicesInRoom);
			childList.add(netBoxDevicesInRoom);
		}

		// Expandable适配器。
		deviceAdapter = new DeviceExpandableAdapter(this, groupList, childList);
		// The device lists are built once here and not rebuilt, so indexes stored in childSelected
		// keep pointing into the same lists the save methods read.
		tv_device_listview.setAdapter(deviceAdapter);

		// 默认全部展开。
		for (int i = 0; i < groupList.size(); ++i)
			tv_device_listview.expandGroup(i);

		// 屏蔽Group的点击事件。
		tv_device_listview
				.setOnGroupClickListener(new OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// 不允许group收缩，直接返回true。
						return true;
					}
				});

		// Reports this screen's class name through CommandSender once the list is set up.
		CommandSender.getInstance().sendCommand(getClass().getName());
	}

	@Override
	public void initValue() {
		// Needs tv_device_listview from findViewsById before the child listener can be attached.
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);
		tv_device_listview.setOnChildClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_btn) {
			onBackPressed();
		} else if (id == R.id.ok_btn) {
			// flag stays false for an unknown activity type, which then takes the warning path
			// below.
			boolean flag = false;
			if (activityType.equalsIgnoreCase("Watch TV")) {
				flag = saveTvCableScene(childSelected[tvDevicesGroup],
						childSelected[cableDevicesGroup]);
			} else if (activityType.equalsIgnoreCase("Watch Disk")) {
				flag = saveTvDvdScene(childSelected[tvDevicesGroup],
						childSelected[dvdDevicesGroup]);
			} else if (activityType.equalsIgnoreCase("Online Video")) {
				flag = saveOnlineVideoScene(childSelected[tvDevicesGroup],
						childSelected[netBoxDevicesGroup]);
			}

			// A save returns false when either picked index is out of range, typically because the
			// room lacks one of the two kinds; the dialog, whose text says a scene needs two or
			// more kinds of device, closes this screen on confirm without storing anything.
			if (flag == false) {
				String warnString = "创建场景需要两种或两种以上的设备";
				DialogUtil.showConfirmDialog(getActivity(), warnString,
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								ChooseDeviceListActivity.this.finish();
							}
						});
			} else {
				// The scene is stored: the screens of the flow below close in turn.
				DeviceManager.finishSceneFlow = true;
				finish();
			}
		}
	}

	/**
	 * Maps a list position back to a device kind: group 0 is the TV, any other group is the
	 * companion kind of the current activity type.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		if (activityType.equalsIgnoreCase("Watch TV")) {
			if (groupPosition == 0)
				childSelected[tvDevicesGroup] = childPosition;
			else
				childSelected[cableDevicesGroup] = childPosition;
		} else if (activityType.equalsIgnoreCase("Watch Disk")) {
			if (groupPosition == 0)
				childSelected[tvDevicesGroup] = childPosition;
			else
				childSelected[dvdDevicesGroup] = childPosition;
		} else if (activityType.equalsIgnoreCase("Online Video")) {
			if (groupPosition == 0)
				childSelected[tvDevicesGroup] = childPosition;
			else
				childSelected[netBoxDevicesGroup] = childPosition;
		}
		// The adapter gets the same positions so it can mark the picked row; the stored index only
		// matters once OK is pressed.
		deviceAdapter.selectChild(groupPosition, childPosition);

		// Returning false reports the click as not handled.
		return false;
	}

	/**
	 * Both indexes must fall inside their lists; with two TVs and no cable box, cable_index 0
	 * fails 0 >= 0 and the method returns false before touching the store.
	 */
	private boolean saveTvCableScene(int tv_index, int cable_index) {
		if (tv_index < 0 || cable_index < 0
				|| tv_index >= tvDevicesInRoom.size()
				|| cable_index >= cableDevicesInRoom.size()) {
			return false;
		}

		// This local shadows the field; the fixed type name, together with the room name, is the
		// key the store is searched by.
		String activityType = "Watch TV";
		String sceneName = roomName;
		// Slot 0 holds the TV and slot 1 the companion; the update branch writes the same two
		// slots.
		Program[] activityDevices = new Program[] {
				tvDevicesInRoom.get(tv_index),
				cableDevicesInRoom.get(cable_index) };
		// buttonTypes and the two key-name strings line up by position: 15 types for the 15
		// '='-separated names here.
		int[] buttonTypes = new int[] { 1, 2, 2, 1, 1, 1, 3, 3, 3, 3, 3, 1, 2,
				2, 2 };
		String buttonKeyNames = new String(
				"POWER=CH+=CH-=VOL+=VOL-=MUTE=UP=LEFT=OK=RIGHT=DOWN=INPUT=RETURN=HOME=MENU");
		String buttonKeysCn = new String(
				"电源 =频道+=频道-=音量+=音量-=静音=上=左=确定=右=下=INPUT=返回=主页=菜单");

		DataRepository localStore = ServiceLocator.getInstance().getStore();
		// Saving again for the same room and type finds and reuses the stored scene rather than
		// adding a second one.
		Scene scene = localStore.findController(sceneName, activityType);
		// For an existing scene only the two devices change; its button layout stays as stored,
		// and only this branch shows the "updated" toast.
		if (scene != null) {
			// 如果存在老的，就只需要修改设备。
			scene.setDeviceAt(0, activityDevices[0]);
			scene.setDeviceAt(1, activityDevices[1]);
			localStore.updateController(scene);
			ToastHelper.showToast(this, "场景已更新");
		} else {
			// 如果老的没有，就创建一个新的。
			scene = new Scene(sceneName, activityType, "", activityDevices,
					buttonTypes, buttonKeyNames, buttonKeysCn);
			localStore.addController(scene);
		}
		return true;
	}

	/**
	 * Same steps as saveTvCableScene, reading the DVD list; only the type name and button arrays
	 * differ.
	 */
	private boolean saveTvDvdScene(int tv_index, int dvd_index) {
		if (tv_index < 0 || dvd_index < 0
				|| tv_index >= tvDevicesInRoom.size()
				|| dvd_index >= dvdDevicesInRoom.size()) {
			return false;
		}

		String activityType = "Watch Disk";
		String sceneName = roomName;
		Program[] activityDevices = new Program[] {
				tvDevicesInRoom.get(tv_index),
				dvdDevicesInRoom.get(dvd_index) };
		// 20 types for the 20 '='-separated key names below, which add keys such as EJECT, STOP,
		// REWIND and FORWARD to the TV layout.
		int[] buttonTypes = new int[] { 3, 2, 2, 1, 1, 1, 3, 3, 3, 3, 3, 1, 2,
				2, 2, 2, 2, 2, 2, 2 };
		String buttonKeyNames = new String(
				"POWER=CH+=CH-=VOL+=VOL-=MUTE=UP=LEFT=OK=RIGHT=DOWN=INPUT=EJECT=YELLOW=STOP=REWIND=FORWARD=RETURN=HOME=MENU");
		String buttonKeysCn = new String(
				"电源 =频道+=频道-=音量+=音量-=静音=上=左=确定=右=下=INPUT=EJECT=PLAY=STOP=REWIND=FORWARD=返回=主页=菜单");

		DataRepository localStore = ServiceLocator.getInstance().getStore();
		Scene scene = localStore.findController(sceneName, activityType);
		if (scene != null) {
			// 如果存在老的，就只需要修改设备。
			scene.setDeviceAt(0, activityDevices[0]);
			scene.setDeviceAt(1, activityDevices[1]);
			localStore.updateController(scene);
			ToastHelper.showToast(this, "场景已更新");
		} else {
			// 如果老的没有，就创建一个新的。
			scene = new Scene(sceneName, activityType, "", activityDevices,
					buttonTypes, buttonKeyNames, buttonKeysCn);
			localStore.addController(scene);
		}
		return true;
	}

	/**
	 * Same steps as saveTvCableScene, reading the network-box list; key names match the TV layout
	 * and buttonTypes differs from it only in its first entry, 3 instead of 1.
	 */
	private boolean saveOnlineVideoScene(int tv_index, int box_index) {
		if (tv_index < 0 || box_index < 0
				|| tv_index >= tvDevicesInRoom.size()
				|| box_index >= netBoxDevicesInRoom.size()) {
			return false;
		}

		String activityType = "Online Video";
		String sceneName = roomName;
		Program[] activityDevices = new Program[] {
				tvDevicesInRoom.get(tv_index),
				netBoxDevicesInRoom.get(box_index) };
		int[] buttonTypes = new int[] { 3, 2, 2, 1, 1, 1, 3, 3, 3, 3, 3, 1, 2,
				2, 2 };
		String buttonKeyNames = new String(
				"POWER=CH+=CH-=VOL+=VOL-=MUTE=UP=LEFT=OK=RIGHT=DOWN=INPUT=RETURN=HOME=MENU");
		String buttonKeysCn = new String(
				"电源 =频道+=频道-=音量+=音量-=静音=上=左=确定=右=下=INPUT=返回=主页=菜单");

		DataRepository localStore = ServiceLocator.getInstance().getStore();
		Scene scene = localStore.findController(sceneName, activityType);
		if (scene != null) {
			// 如果存在老的，就只需要修改设备。
			scene.setDeviceAt(0, activityDevices[0]);
			scene.setDeviceAt(1, activityDevices[1]);
			localStore.updateController(scene);
			ToastHelper.showToast(this, "场景已更新");
		} else {
			// 如果老的没有，就创建一个新的。
			scene = new Scene(sceneName, activityType, "", activityDevices,
					buttonTypes, buttonKeyNames, buttonKeysCn);
			localStore.addController(scene);
		}
		return true;
	}
}
