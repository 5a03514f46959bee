/*
 * Shows which of a scene's two devices handles power, input, channel, volume and direction, and
 * opens an editor for each. initListener looks the scene up from the "activity_id" extra, picks
 * the button ids for its activity type, wires the delete button and fills the labels. onResume
 * refills the labels so that edits made in the editor activities appear on return. If no scene is
 * found, only the back button does anything.
 */
package com.renvolor.scene;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvolor.BaseActivity;
import com.renvolor.R;
import com.renvolor.app.ServiceLocator;
import com.renvolor.app.CommandSender;
import com.renvolor.data.Scene;
import com.renvolor.DeviceManager;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.widget.DialogUtil;

public class SceneSettingsActivity extends BaseActivity implements View.OnClickListener {
	private TextView powerText, inputText, channelText, volumeText, directionText;

	private Scene scene = null;
	/**
	 * First button index of each group in the scene's key layout; onClick also sends a second id
	 * derived from it by a fixed offset.
	 */
	private int powerButtonId;
	private int channelButtonId;
	private int volumeButtonId;
	private int directionButtonId;

	@Override
	public int contentView() {
		return R.layout.scene_settings;
	}

	@Override
	public void findViewsById() {
		powerText = (TextView) findViewById(R.id.power_devices_content);
		inputText = (TextView) findViewById(R.id.input_devices_content);
		channelText = (TextView) findViewById(R.id.channel_devices_content);
		volumeText = (TextView) findViewById(R.id.volume_devices_content);
		directionText = (TextView) findViewById(R.id.direction_devices_content);
	}

	@Override
	public void initValue() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.power_devices_content).setOnClickListener(this);
		findViewById(R.id.input_devices_content).setOnClickListener(this);
		findViewById(R.id.channel_devices_content).setOnClickListener(this);
		findViewById(R.id.volume_devices_content).setOnClickListener(this);
		findViewById(R.id.direction_devices_content).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("SceneSettings");
		AnalyticsTracker.onResume(this);
		refreshDeviceLabels();
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("SceneSettings");
		AnalyticsTracker.onPause(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_btn) {
			onBackPressed();
			return;
		}
		// Back works without a scene, but every other tap needs one, since the editors are keyed
		// by its id.
		if (scene == null) {
			return;
		}

		Intent intent = new Intent(this, EditSceneSettingItemActivity.class);
		intent.putExtra("scene_id", scene.getId());
		// Each group is sent as a first and a second button id; with the ids set in initListener
		// these are power 0 to 0, channel 1 to 2, volume 3 to 5 and direction 6 to 11.
		if (v.getId() == R.id.power_devices_content) {
			intent.putExtra("button_id", powerButtonId);
			intent.putExtra("button_id2", powerButtonId);
		} else if (v.getId() == R.id.channel_devices_content) {
			intent.putExtra("button_id", channelButtonId);
			intent.putExtra("button_id2", channelButtonId + 1);
		} else if (v.getId() == R.id.volume_devices_content) {
			intent.putExtra("button_id", volumeButtonId);
			intent.putExtra("button_id2", volumeButtonId + 2);
		} else if (v.getId() == R.id.direction_devices_content) {
			intent.putExtra("button_id", directionButtonId);
			intent.putExtra("button_id2", directionButtonId + 5);
		} else if (v.getId() == R.id.input_devices_content) {
			// The input row opens a different editor that takes only the scene id.
			intent = new Intent(this, EditSourceSettingItemActivity.class);
			intent.putExtra("scene_id", scene.getId());
		}
		startActivity(intent);
	}

	@Override
	public void initListener() {
		// A missing extra yields -1 and the lookup result is null-checked; the long is cast to int
		// for the lookup.
		scene = DeviceManager.findControllerById((int) getIntent().getLongExtra("activity_id", -1L));
		if (scene == null) {
			return;
		}

		// All three known types set the same ids, and an unrecognised type leaves them at 0, so
		// every label then reflects button 0. Watch TV also hides the power, channel and direction
		// rows.
		if (scene.getActivityType().equals("Watch TV")) {
			powerButtonId = 0;
			channelButtonId = 1;
			volumeButtonId = 3;
			directionButtonId = 6;
			findViewById(R.id.power_setting).setVisibility(View.GONE);
			findViewById(R.id.channel_setting).setVisibility(View.GONE);
			findViewById(R.id.direction_setting).setVisibility(View.GONE);
		} else if (scene.getActivityType().equals("Watch Disk")) {
			powerButtonId = 0;
			channelButtonId = 1;
			volumeButtonId = 3;
			directionButtonId = 6;
		} else if (scene.getActivityType().equals("Online Video")) {
			powerButtonId = 0;
			channelButtonId = 1;
			volumeButtonId = 3;
			directionButtonId = 6;
		}

		CommandSender.getInstance().sendCommand(getClass().getName());
		setupDeleteButton();
		// Fills the labels once the scene and ids are set; refreshDeviceLabels returns early
		// whenever scene is still null.
		refreshDeviceLabels();
	}

	private void setupDeleteButton() {
		((Button) findViewById(R.id.deleteActivity))
				.setOnClickListener(new android.view.View.OnClickListener() {

					public void onClick(View v) {
						// Asks for confirmation first. Confirming removes the scene from the
						// store, sets DeviceManager.scenesChanged and closes this screen, while
						// cancelling does nothing.
						DialogUtil.showChooseDialog(getActivity(),
								getString(R.string.confirm_delete_activity),
								new android.view.View.OnClickListener() {

									public void onClick(View v) {
										ServiceLocator.getInstance().getStore().removeController(scene);
										DeviceManager.scenesChanged = true;
										finish();
									}
								}, new android.view.View.OnClickListener() {
									@Override
									public void onClick(View v) {
									}
								});
					}
				});
	}

	private void refreshDeviceLabels() {
		// no scene was found for the given id
		if (scene == null) {
			return;
		}
		// Each group checks only devices 0 and 1. If both have the key, the 'both' label is shown;
		// otherwise the first device that has it gives its display name, and if neither has it the
		// 'none' label is shown.
		if (scene.hasKeyAt(0, powerButtonId) && scene.hasKeyAt(1, powerButtonId)) {
			powerText.setText(getApplicationContext().getString(R.string.device_both));
		} else {
			if (scene.hasKeyAt(0, powerButtonId)) {
				powerText.setText(scene.getDeviceAt(0).getDisplayName());
			} else if (scene.hasKeyAt(1, powerButtonId)) {
				powerText.setText(scene.getDeviceAt(1).getDisplayName());
			} else {
				powerText.setText(getApplicationContext().getString(R.string.device_none));
			}
		}

		// Input shows the command name the scene maps to its input index, not a device name.
		int sourcesType = scene.getInputIndex();
		String sourceString = scene.getCommandName(sourcesType);
		inputText.setText(sourceString);

		if (scene.hasKeyAt(0, channelButtonId) && scene.hasKeyAt(1, channelButtonId)) {
			channelText.setText(getApplicationContext().getString(R.string.device_both));
		} else {
			if (scene.hasKeyAt(0, channelButtonId)) {
				channelText.setText(scene.getDeviceAt(0).getDisplayName());
			} else if (scene.hasKeyAt(1, channelButtonId)) {
				channelText.setText(scene.getDeviceAt(1).getDisplayName());
			} else {
				channelText.setText(getApplicationContext().getString(R.string.device_none));
			}
		}

		if (scene.hasKeyAt(0, volumeButtonId) && scene.hasKeyAt(1, volumeButtonId)) {
			volumeText.setText(getApplicationContext().getString(R.string.device_both));
		} else {
			if (scene.hasKeyAt(0, volumeButtonId)) {
				volumeText.setText(scene.getDeviceAt(0).getDisplayName());
			} else if (scene.hasKeyAt(1, volumeButtonId)) {
				volumeText.setText(scene.getDeviceAt(1).getDisplayName());
			} else {
				volumeText.setText(getApplicationContext().getString(R.string.device_none));
			}
		}

		if (scene.hasKeyAt(0, directionButtonId) && scene.hasKeyAt(1, directionButtonId)) {
			directionText.setText(getApplicationContext().getString(R.string.device_both));
		} else {
			if (scene.hasKeyAt(0, directionButtonId)) {
				directionText.setText(scene.getDeviceAt(0).getDisplayName());
			} else if (scene.hasKeyAt(1, directionButtonId)) {
				directionText.setText(scene.getDeviceAt(1).getDisplayName());
			} else {
				directionText.setText(getApplicationContext().getString(R.string.device_none));
			}
		}
	}
}
