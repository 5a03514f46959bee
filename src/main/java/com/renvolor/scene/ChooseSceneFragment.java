/*
 * Shows the grid of scene types that starts the scene-creation flow: taps on grid positions 0 to 2
 * open ChooseRoomActivity with the matching activity type, and other positions do nothing.
 * initValue clears finishSceneFlow so the room and device screens opened from here do not close
 * themselves on restart before a new scene is saved. The header's back button pops the fragment
 * back stack.
 */
package com.renvolor.scene;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.adapter.DeviceGridAdapter;
import com.renvolor.app.CommandSender;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.widget.HeaderGridView;

import org.and.lib.base.BaseFragment;

public class ChooseSceneFragment extends BaseFragment implements OnClickListener {

	private HeaderGridView gridView;
	private View headerView;
	private DeviceGridAdapter sceneAdapter;

	@Override
	public int contentView() {
		return R.layout.scene_choose;
	}

	@SuppressLint("InflateParams")
	@Override
	public void findViewsById() {
		gridView = (HeaderGridView) findViewById(R.id.device_grid);

		headerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_titlebar_for_header, null);
		TextView titleString = (TextView) headerView
				.findViewById(R.id.title_text);
		titleString.setText(getString(R.string.choose_scene_title));
		gridView.addHeaderView(headerView, null, false);

		View footview = LayoutInflater.from(getActivity()).inflate(
				R.layout.v_footview, null);
		gridView.addFooterView(footview);
	}

	@Override
	public void initValue() {
		// A completed save leaves the flag true; without this reset the room and device screens of
		// the next flow would close as soon as they were restarted.
		DeviceManager.finishSceneFlow = false;
		sceneAdapter = new DeviceGridAdapter(getActivity(), false);
		gridView.setAdapter(sceneAdapter);

		CommandSender.getInstance().sendCommand(getClass().getName());
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("ChooseScene");
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("ChooseScene");
	}

	@Override
	public void initListener() {
		headerView.findViewById(R.id.back_btn).setOnClickListener(this);

		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each case passes one of the three type names that ChooseRoomActivity and
				// ChooseDeviceListActivity compare against; a new type needs a matching branch in
				// both.
				switch (position) {
				case 0:
					launchRoomActivity("Watch TV");
					break;
				case 1:
					launchRoomActivity("Watch Disk");
					break;
				case 2:
					launchRoomActivity("Online Video");
					break;
				}
			}
		});
	}

	// 进入选择房间的界面。
	private void launchRoomActivity(String activityType) {
		// Only the type is passed here; the room is added by ChooseRoomActivity.
		Intent launchIntent = new Intent(getActivity(), ChooseRoomActivity.class);
		launchIntent.putExtra("activity_type", activityType);
		getActivity().startActivity(launchIntent);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.back_btn){
			Activity().getFragmentManager().popBackStack();
		}
	}
}
