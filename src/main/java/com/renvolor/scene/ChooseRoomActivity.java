/*
 * Lists the rooms DeviceManager reports for the activity type in "activity_type" and, on a tap,
 * opens ChooseDeviceListActivity with that type and the room name as extras. With no matching room
 * it shows a type-specific warning whose confirm goes back. Like the device screen, it closes
 * itself on restart once finishSceneFlow has been set by a save.
 */
package com.renvolor.scene;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.widget.DialogUtil;

import java.util.List;

import org.and.lib.aquery.AndQuery;
import org.and.lib.base.AndAdapter;
import org.and.lib.base.BaseAdapter;

public class ChooseRoomActivity extends BaseActivity implements OnClickListener {

	private List<String> roomNames;
	private BaseAdapter<String> roomAdapter;
	private ListView roomListView;

	/**
	 * Built once in initListener and reused for every room tap; each tap overwrites its "scene"
	 * extra before starting the device screen.
	 */
	private Intent launchIntent;
	
	private String activityType;

	@Override
	public int contentView() {
		return R.layout.scene_choose_room;
	}

	@Override
	public void findViewsById() {
		roomListView = findListView(R.id.room_listview);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("SceneChooseRoom");
		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("SceneChooseRoom");
		AnalyticsTracker.onPause(this);
	}

	/**
	 * The device screen sets the flag after storing a scene and finishes, so this screen closes as
	 * soon as it is uncovered and the flow unwinds.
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
		CommandSender.getInstance().sendCommand(getClass().getName());

		activityType = getIntent().getStringExtra("activity_type");
		roomNames = DeviceManager.findRoomsForActivity(activityType);

		launchIntent = new Intent(getActivity(), ChooseDeviceListActivity.class);
		launchIntent.putExtra("activity_type", activityType);

		// An empty list means no room suits the type; the message is chosen with equals, which,
		// unlike the device screen's checks, is case-sensitive.
		if (roomNames.size() == 0) {
			String warnString = new String();
			if (activityType.equals("Watch TV")) {
				warnString = getActivity().getString(
						R.string.watch_tv_needs_tv_and_cable);
			} else if (activityType.equals("Watch Disk")) {
				warnString = getActivity().getString(
						R.string.watch_disk_needs_tv_and_dvd);
			} else if (activityType.equals("Online Video")) {
				warnString = getActivity().getString(
						R.string.watch_box_needs_tv_and_box);
			}
			DialogUtil.showConfirmDialog(getActivity(), warnString,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							onBackPressed();
						}
					});
		} else {

			// The adapter is created only when at least one room exists; each row shows a room
			// name and starts the device screen on tap.
			roomAdapter = new BaseAdapter<String>(getActivity(),
					R.layout.item_choose_scene) {

				@Override
				protected AndAdapter.IViewHolder<String> createViewHolder() {
					return new AndAdapter.ViewHolder() {
						@Override
						public void update(Object obj, int position,
								AndQuery aq) {
							// 把obj转回原来的类型。
							bind((String) obj, position, aq);
						}

						public void bind(final String roomName,
								final int position, final AndQuery aq) {
							// 设置展示的名字。
							aq.find(R.id.scene_name).text(roomName);

							// 设置点击事件。
							aq.find(R.id.scene_layout).clicked(
									new OnClickListener() {
										@Override
										public void onClick(View v) {
											// Reads the room by row position from the same list
											// handed to the adapter, so it matches the bound name.
											String room = roomNames
													.get(position);
											launchIntent.putExtra("scene", room);
											startActivity(launchIntent);
										}
									});
						}
					};
				}
			};
			roomAdapter.setItems(roomNames);
			roomListView.setAdapter(roomAdapter);
		}
	}

	@Override
	public void initValue() {
		findViewById(R.id.back_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_btn)
			onBackPressed();
	}
}
