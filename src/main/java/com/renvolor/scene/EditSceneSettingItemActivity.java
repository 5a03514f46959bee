/*
 * Edits, for one stored scene, whether each of its two devices takes part in a range of buttons,
 * shown as two on/off switches. The scene id and the first and last button ids of the range come
 * from intent extras; if any is missing the switches keep their layout image and get no click
 * handler. Each tap flips the whole range for that device in memory, and the back button writes
 * the scene to the store.
 */
package com.renvolor.scene;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.Scene;
import com.renvolor.util.AnalyticsTracker;

public class EditSceneSettingItemActivity extends BaseActivity implements
		OnClickListener {

	private ImageView firstDeviceSwitch;
	private ImageView secondDeviceSwitch;

	private Scene scene = null;
	private int buttonId;
	private int buttonId2;

	@Override
	public int contentView() {
		return R.layout.scene_setting_item_edit;
	}

	@Override
	public void findViewsById() {
		firstDeviceSwitch = (ImageView) findViewById(R.id.first_device_switch);
		secondDeviceSwitch = (ImageView) findViewById(R.id.second_device_switch);
	}

	@Override
	public void initListener() {
		CommandSender.getInstance().sendCommand(getClass().getName());

		Intent intent = getIntent();
		long sceneId = intent.getLongExtra("scene_id", -1);
		// The id arrives as a long extra, -1 when absent, and is narrowed to int for the lookup.
		scene = DeviceManager.findControllerById((int) sceneId);
		if (scene == null)
			return;

		buttonId = intent.getIntExtra("button_id", -1);
		if (buttonId < 0)
			return;

		// buttonId2 is the inclusive end of the range; with buttonId 6 and buttonId2 10 each tap
		// sets buttons 6 through 10, five in all.
		buttonId2 = intent.getIntExtra("button_id2", -1);
		if (buttonId2 < 0)
			return;

		// The switch image reflects only the first button of the range; device slot 0 is the
		// scene's first device.
		if (scene.hasKeyAt(0, buttonId)) {
			firstDeviceSwitch.setImageDrawable(getResources().getDrawable(
					R.drawable.switch_on));
		} else {
			firstDeviceSwitch.setImageDrawable(getResources().getDrawable(
					R.drawable.switch_off));
		}
		firstDeviceSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is read from buttonId alone and the whole range is set to its
				// opposite, so a mixed range becomes uniform after one tap.
				if (scene.hasKeyAt(0, buttonId)) {
					for (int i = buttonId; i <= buttonId2; i++)
						scene.setSwitch(0, i, false);
					firstDeviceSwitch.setImageDrawable(getResources()
							.getDrawable(R.drawable.switch_off));
				} else {
					for (int i = buttonId; i <= buttonId2; i++)
						scene.setSwitch(0, i, true);
					firstDeviceSwitch.setImageDrawable(getResources()
							.getDrawable(R.drawable.switch_on));
				}
			}
		});

		if (scene.hasKeyAt(1, buttonId)) {
			secondDeviceSwitch.setImageDrawable(getResources().getDrawable(
					R.drawable.switch_on));
		} else {
			secondDeviceSwitch.setImageDrawable(getResources().getDrawable(
					R.drawable.switch_off));
		}
		secondDeviceSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same toggle for the second device, slot 1, again keyed on the first button of
				// the range.
				if (scene.hasKeyAt(1, buttonId)) {
					for (int i = buttonId; i <= buttonId2; i++)
						scene.setSwitch(1, i, false);
					secondDeviceSwitch.setImageDrawable(getResources()
							.getDrawable(R.drawable.switch_off));
				} else {
					for (int i = buttonId; i <= buttonId2; i++)
						scene.setSwitch(1, i, true);
					secondDeviceSwitch.setImageDrawable(getResources()
							.getDrawable(R.drawable.switch_on));
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("EditSceneSettings");
		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("EditSceneSettings");
		AnalyticsTracker.onPause(this);
	}

	@Override
	public void initValue() {
		findViewById(R.id.back_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_btn) {
			// The switches change the scene in memory; it is stored when leaving, as the source
			// editor does.
			if (scene != null)
				ServiceLocator.getInstance().getStore().updateController(scene);
			onBackPressed();
		}
	}
}
