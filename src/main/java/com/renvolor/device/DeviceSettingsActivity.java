/*
 * Shows and edits the settings of one saved remote device, picked by the "device_id" long extra.
 * initValue wires the back and advanced buttons, and initListener looks up the device; only if it
 * is found does setupSettings bind the switches, the volume seek bar and the update, delete and
 * upload buttons. Which controls appear depends on DeviceManager.currentIrDevice: a built-in IR
 * emitter hides the compatible switch and, unless a headset is on, the volume bar, and only demo
 * mode shows the remote switch. Changes go to shared preferences, to the device's PulseTiming or
 * to the device store, and the upload button gathers them into one server call.
 */
package com.renvolor.device;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.app.RemoteApp;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.ChannelProgram;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Program;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.hardware.PulseTiming;
import com.renvolor.layout.ToastHelper;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.util.PreferenceStore;
import com.renvolor.widget.DialogUtil;

public class DeviceSettingsActivity extends BaseActivity implements OnClickListener {
	/**
	 * Static, so every instance of this activity shares it; the upload handler reads
	 * "promptHeadset" and "vibrateTime" from it.
	 */
	private static PreferenceStore preferences = new PreferenceStore();

	private ImageView volumeSwitch = null;
	private ImageView compatibleSwitch = null;
	private ImageView remoteSwitch = null;
	private ImageView spareSwitchA = null;
	private ImageView spareSwitchB = null;
	private ImageView spareSwitchC = null;
	private ImageView repeatSwitch = null;
	private TextView modelText;
	private TextView spareText;

	private DataRepository deviceSaver;
	private ServerApi remoteCodeStore;
	private String deviceType;
	private SeekBar volumeSeekBar;
	private TextView volumeText;

	/**
	 * Set in initListener; stays null when the id matches no device, and then no setting controls
	 * are bound and the advanced button does nothing.
	 */
	private Program device = null;
	/**
	 * Timing settings of the device, chosen in setupSettings: consumer hardware with a built-in
	 * emitter, audio hardware otherwise. The repeat switch and the upload read it.
	 */
	private PulseTiming deviceController = null;

	@Override
	public int contentView() {
		return R.layout.device_settings;
	}

	@Override
	public void findViewsById() {
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("DeviceSettings");
		AnalyticsTracker.onResume(this);

		// Re-syncs the volume switch on return only when volume can be changed, meaning no
		// built-in emitter or a headset plugged in; a volume of 70 or less shows on, anything
		// above shows off.
		if (!DeviceManager.currentIrDevice.hasIrEmitter() || DeviceManager.currentIrDevice.isHeadsetOn()) {
			if (DeviceManager.currentIrDevice.getVolume() <= 70) {
				if (volumeSwitch != null)
					volumeSwitch.setImageDrawable(getResources().getDrawable(
							R.drawable.switch_on));
			} else {
				if (volumeSwitch != null)
					volumeSwitch.setImageDrawable(getResources().getDrawable(
							R.drawable.switch_off));
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("DeviceSettings");
		AnalyticsTracker.onPause(this);
	}

	@Override
	public void initValue() {
		
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.advanced_settings).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back_btn){
			onBackPressed();
		}
		else if (v.getId() == R.id.advanced_settings && device != null) {
			Intent intent = new Intent(this,DeviceSettingsAdvancedActivity.class);
			intent.putExtra("device_id", device.getId());
			startActivity(intent);
		}
	}

	@Override
	public void initListener() {
		CommandSender.getInstance().sendCommand(getClass().getName());
		deviceSaver = new DataRepository(this);
		remoteCodeStore = new ServerApi();

		// A missing extra yields -1, and the long is narrowed to int before the lookup; a null
		// result leaves the screen without its settings bound.
		device =  DeviceManager.findDeviceById((int) getIntent().getLongExtra("device_id", -1));
		if (device != null) {
			deviceType = device.getType() + "/" + device.getBrand() + "/"
					+ device.getModel();
			Log.e("deviceType", deviceType);
			setupSettings();
		}
	}

	/**
	 * Requires a non-null device. deviceController must be chosen first because the repeat switch
	 * and the upload handler read it.
	 */
	private void setupSettings() {
		if (DeviceManager.currentIrDevice.hasIrEmitter()) {
			deviceController = device.getConsumerHardware();
		} else {
			deviceController = device.getAudioHardware();
		}

		modelText = (TextView) findViewById(R.id.setting_model2);
		modelText.setText(device.getModel());

		compatibleSwitch = (ImageView) findViewById(R.id.compatible_switch);
		// With a built-in emitter the compatible switch and its label are hidden, which also
		// leaves the compatible field empty in the upload.
		if (DeviceManager.currentIrDevice.hasIrEmitter()) {
			((TextView) findViewById(R.id.setting_compatible)).setVisibility(View.GONE);
			compatibleSwitch.setVisibility(View.GONE);
		} else {
			// "Compatible" is an int flag: only 1 shows on, and any other value, including the -1
			// default when unset, shows off. Toggling writes 0 or 1.
			if (RemoteApp.getPreferences().getInt("Compatible",
					-1) == 1) {
				compatibleSwitch.setImageDrawable(getResources().getDrawable(
						R.drawable.switch_on));
			} else {
				compatibleSwitch.setImageDrawable(getResources().getDrawable(
						R.drawable.switch_off));
			}

			compatibleSwitch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (RemoteApp.getPreferences().getInt("Compatible", -1) == 1) {
						RemoteApp.getPreferences().putInt2("Compatible", 0);
						compatibleSwitch
								.setImageDrawable(getResources().getDrawable(
										R.drawable.switch_off));
					} else {
						RemoteApp.getPreferences().putInt2("Compatible", 1);
						compatibleSwitch
								.setImageDrawable(getResources().getDrawable(
										R.drawable.switch_on));
					}

				}
			});

		}

		remoteSwitch = (ImageView) findViewById(R.id.remote_switch);
		// The remote switch is bound only in demo mode; otherwise it and its label are hidden, and
		// the upload then sends an empty remote field.
		if (DeviceManager.demoMode) {
			if (RemoteApp.getPreferences().getBooleanOrDefault("RemoteMode", false)) {
				remoteSwitch.setImageDrawable(getResources().getDrawable(
						R.drawable.switch_on));
			} else {
				remoteSwitch.setImageDrawable(getResources().getDrawable(
						R.drawable.switch_off));
			}

			remoteSwitch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (RemoteApp.getPreferences().getBooleanOrDefault("RemoteMode", false)) {
						RemoteApp.getPreferences().putBoolean2("RemoteMode",
								false);
						remoteSwitch
								.setImageDrawable(getResources().getDrawable(
										R.drawable.switch_off));
					} else {
						RemoteApp.getPreferences().putBoolean2("RemoteMode",
								true);
						remoteSwitch
								.setImageDrawable(getResources().getDrawable(
										R.drawable.switch_on));
					}
				}
			});

		} else {
			((TextView) findViewById(R.id.remote_settings_textview_remote))
					.setVisibility(View.GONE);
			remoteSwitch.setVisibility(View.GONE);
		}

		repeatSwitch = (ImageView) findViewById(R.id.repeat_switch);

		// An end-pulse count above 1 means repeat is on. Toggling writes 1 or 2 and saves the
		// whole device through deviceSaver so the change persists.
		if (deviceController.getEndPulse() > 1) {
			
			repeatSwitch.setImageDrawable(getResources().getDrawable(
					R.drawable.switch_on));
		} else {
			repeatSwitch.setImageDrawable(getResources().getDrawable(
					R.drawable.switch_off));
		}

		repeatSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (deviceController.getEndPulse() > 1) {
					deviceController.setEndPulse(1);
					repeatSwitch.setImageDrawable(getResources().getDrawable(
							R.drawable.switch_off));
				} else {
					deviceController.setEndPulse(2);
					repeatSwitch.setImageDrawable(getResources().getDrawable(
							R.drawable.switch_on));
				}
				deviceSaver.updateDevice(device);
			}
		});

		volumeText = (TextView) findViewById(R.id.setting_textview_volume);
		volumeSeekBar = (SeekBar) findViewById(R.id.setting_tv_seekBar_volume_change);

		// volume is hidden for built-in emitters that cannot change it
		if (DeviceManager.currentIrDevice.hasIrEmitter()	&& !DeviceManager.currentIrDevice.isHeadsetOn()) {
			volumeText.setVisibility(View.GONE);
			volumeSeekBar.setVisibility(View.GONE);
			
		} else {
			volumeText.setText(getString(R.string.setting_textview_volume)
					+ " : " + DeviceManager.currentIrDevice.getVolume());
			
			// each seek bar step is 5 volume units
			volumeSeekBar.setMax(20);
			// Integer division sets the start step: a volume of 73 starts at step 14. setProgress
			// runs before the listener is attached, so it writes nothing back.
			volumeSeekBar.setProgress(DeviceManager.currentIrDevice.getVolume() / 5);
			volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							volumeText.setText(getString(R.string.setting_textview_volume)
									+ " : " + DeviceManager.currentIrDevice.getVolume());
							
							}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,	int progress, boolean fromUser) {
							// Every progress change, from the user or not, sets the volume at
							// once; step 20 gives 100, while the label refreshes only when the
							// touch ends.
							int volume = seekBar.getProgress() * 5;
							DeviceManager.currentIrDevice.setVolume(volume);

						}
					});
		}

		((Button) findViewById(R.id.updateSettings))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Fetches the latest code set for this type, brand and model; a null
						// result leaves the device unchanged and shows no toast.
						ChannelProgram cp = remoteCodeStore.getDevice(
								device.getType(), device.getBrand(),
								device.getModel());
						if (cp != null) {
							device.setButtonCount(cp.getEntryCount());
							device.setButtonNames(cp.getNames());
							device.setCustomNames(cp.getValues());
							device.setCodeSystems(cp.getRanges());
							device.setCodes(cp.getHeights());
							device.setPulses(cp.getExtra());
							device.parseSettings(cp.getSettings());
							device.setAcTags(cp.getTags());
							// Saved through the ServiceLocator store rather than deviceSaver.
							ServiceLocator.getInstance().getStore()
									.updateDevice(device);

							remoteCodeStore.getDeviceSettings(device.getType(), device.getBrand(), device.getModel());
							
							ToastHelper.showToast(getApplicationContext(),
									DeviceSettingsActivity.this
											.getString(R.string.setting_update_success));
						}
					}

				});

		((Button) findViewById(R.id.deleteDevice))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String message = DeviceSettingsActivity.this
								.getString(R.string.confirm_delete_device);
						// A device bound to a controller gets a longer warning built from two
						// strings instead of the plain confirmation.
						if (DeviceManager.isControllerBound(device.getId())) {
							message = DeviceSettingsActivity.this
									.getString(R.string.device_used_in_activity)
									+ DeviceSettingsActivity.this
											.getString(R.string.confirm_delete);
						}
						DialogUtil.showChooseDialog(
								DeviceSettingsActivity.this.getActivity(),
								message, new OnClickListener() {

									@Override
									public void onClick(android.view.View view) {
										// Removal runs only from the confirm listener; the second
										// listener is empty, so declining leaves the device in
										// place. DeviceManager.syncing is set before the screen
										// closes.
										ServiceLocator.getInstance().getStore()
												.removeDevice(device);
										DeviceManager.syncing = true;
										DeviceSettingsActivity.this.finish();
									}
								}, new OnClickListener() {

									@Override
									public void onClick(android.view.View view) {
									}
								});
					}
				});

		((Button) findViewById(R.id.upload_settings))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Every field is sent as a string, and an empty string marks a setting
						// that does not apply to this device or emitter.
						String powerRepeat = deviceController.getGapLength()
								+ "";
						String irRpt = "";

						String volume = "";
						// Volume is reported as "0" whenever it cannot be changed, matching the
						// case where the seek bar is hidden.
						if (!DeviceManager.currentIrDevice.hasIrEmitter()
								|| DeviceManager.currentIrDevice.isHeadsetOn())
							volume = DeviceManager.currentIrDevice.getVolume() + "";
						else
							volume = "0";

						String headset = "";
						if (!DeviceManager.currentIrDevice.hasIrEmitter()) {
							// promptHeadset above 0 reports on; when unset it reads -1, so it
							// reports off.
							headset = DeviceSettingsActivity.preferences.getInt(
									"promptHeadset", -1) > 0 ? "on" : "off";
						}

						// vibrateTime defaults to 100, so an unset value reports on, and 0 reports
						// off.
						String vibrate = DeviceSettingsActivity.preferences.getInt(
								"vibrateTime", 100) > 0 ? "on" : "off";

						String compatible = "";
						if (!DeviceManager.currentIrDevice.hasIrEmitter()) {
							if (RemoteApp.getPreferences().getInt("Compatible", -1) == 1) {
								compatible = "on";
							} else {
								compatible = "off";
							}
						}

						String channel = "";
						// Filled only for CABLE devices, compared ignoring case: on when the
						// channel digit count is 3, off otherwise.
						if (device.getType().equalsIgnoreCase("CABLE")) {
							channel = device.getChannelDigit() == 3 ? "on"
									: "off";
						}

						String remote = "";
						// The switch's visibility stands for demo mode here, since setupSettings
						// hides it otherwise.
						if (remoteSwitch.getVisibility() == View.VISIBLE) {
							if (RemoteApp.getPreferences().getBooleanOrDefault("RemoteMode", false)) {
								remote = "on";
							} else {
								remote = "off";
							}
						}

						remoteCodeStore.uploadDeviceSetting(
								DeviceManager.currentIrDevice, headset, irRpt,
								vibrate, compatible, channel, remote,
								powerRepeat, volume, device.getType(),
								device.getModel());
						
						ToastHelper
								.showToast(getApplicationContext(),
										DeviceSettingsActivity.this
												.getString(R.string.setting_update_success));

					}
				});
	}

	private void killApp() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
