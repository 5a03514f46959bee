/*
 * Edits the timing and feedback settings of the device whose id arrives as the "device_id" long
 * extra. initListener resolves the device and, only when it is found, setupSettings picks its
 * PulseTiming and binds the seek bars and switches to it. The timing comes from consumer hardware
 * with a built-in IR emitter, audio hardware otherwise. Seek bar and channel changes are saved
 * through deviceSaver at once. The vibrate and headset switches write to a static PreferenceStore
 * under the same keys that DeviceSettingsActivity reads when uploading.
 */
package com.renvolor.device;

import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Program;
import com.renvolor.hardware.PulseTiming;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.util.PreferenceStore;
import com.renvolor.widget.DialogUtil;

public class DeviceSettingsAdvancedActivity extends BaseActivity implements OnClickListener {
	/**
	 * Static and shared by every instance; holds "vibrateTime" and "promptHeadset".
	 */
	private static PreferenceStore preferences = new PreferenceStore();

	private ImageView headsetSwitch = null;
	private ImageView vibrateSwitch = null;
	private TextView intervalText;
	private SeekBar intervalSeekBar;

	private DataRepository deviceSaver;
	private String deviceType;

	private Program device = null;
	/**
	 * Chosen in setupSettings before any listener is bound, because each seek bar reads and writes
	 * it.
	 */
	private PulseTiming deviceController = null;
	
	private ImageView channelSwitch = null;
	private TextView repeatText;
	private SeekBar repeatSeekBar;
	private TextView spareText;
	private SeekBar spareSeekBar;

	@Override
	public int contentView() {
		return R.layout.device_settings_advanced;
	}

	@Override
	public void findViewsById() {
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("DeviceSettingsAdvanced");
		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("DeviceSettingsAdvanced");
		AnalyticsTracker.onPause(this);
	}

	@Override
	public void initValue() {
		
		findViewById(R.id.back_btn).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back_btn){
			onBackPressed();
		}
	}

	@Override
	public void initListener() {
		CommandSender.getInstance().sendCommand(getClass().getName());
		deviceSaver = new DataRepository(this);

		// A missing extra yields -1, narrowed to int; a null device leaves every control unbound.
		device = DeviceManager.findDeviceById((int) getIntent().getLongExtra("device_id", -1));
		
		if (device != null) {
			deviceType = device.getType() + "/" + device.getBrand() + "/"
					+ device.getModel();
			Log.e("deviceType", deviceType);
			setupSettings();
			
		}
	}

	/**
	 * Requires a non-null device.
	 */
	private void setupSettings() {
		if (DeviceManager.currentIrDevice.hasIrEmitter()) {
			deviceController = device.getConsumerHardware();
		} else {
			deviceController = device.getAudioHardware();
		}

		repeatText = (TextView) findViewById(R.id.remote_settings_textview_power_repeat_count);
		repeatText.setText(getString(R.string.setting_textview_power_repeat_count)
				+ " : " + deviceController.getStartPulse());
		
		repeatSeekBar = (SeekBar) findViewById(R.id.remote_settings_seekbar_power_repeat_count);
		// Progress maps one to one onto the start pulse count, so the range is 0 to 4; the label
		// refreshes only when the touch ends.
		repeatSeekBar.setMax( 4);
		repeatSeekBar.setProgress(deviceController.getStartPulse());
		repeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar paramSeekBar) {
				repeatText.setText(getString(R.string.setting_textview_power_repeat_count)
						+ " : " + deviceController.getStartPulse());
			}

			@Override
			public void onStartTrackingTouch(SeekBar paramSeekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int value = seekBar.getProgress();
				if (value < 0) {
					value = 0;
				}
				deviceController.setStartPulse(value);
				// Each progress change saves the whole device, so one drag can write it several
				// times.
				deviceSaver.updateDevice(device);
				
			}
		});	
		

		intervalText = (TextView) findViewById(R.id.setting_interval_time);
		intervalText.setText(getString(R.string.setting_textview_interval_time)
				+ " : " + deviceController.getGapLength() + "ms");
		
		
		// each seek bar step is 100 ms
		intervalSeekBar = (SeekBar) findViewById(R.id.setting_seekBar_interval_time);
		intervalSeekBar.setMax(15);
		// Integer division floors the stored gap: 450 ms starts at step 4, and any later change
		// writes a multiple of 100, up to 1500 ms at step 15.
		intervalSeekBar.setProgress(deviceController.getGapLength() / 100);
		intervalSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						intervalText.setText(getString(R.string.setting_textview_interval_time)
								+ " : " + deviceController.getGapLength()
								+ "ms");
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						int value = seekBar.getProgress() * 100;
						deviceController.setGapLength(value);
						deviceSaver.updateDevice(device);

					}
				});

		vibrateSwitch = (ImageView) findViewById(R.id.vibrate_switch);
		// vibrateTime defaults to 100, so an unset value shows on; the switch toggles it between 0
		// and 100.
		if (DeviceSettingsAdvancedActivity.preferences.getInt("vibrateTime", 100) > 0) {
			vibrateSwitch.setImageDrawable(getResources().getDrawable(
					R.drawable.switch_on));
		} else {
			vibrateSwitch.setImageDrawable(getResources().getDrawable(
					R.drawable.switch_off));
		}
		vibrateSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (DeviceSettingsAdvancedActivity.preferences.getInt("vibrateTime", 100) > 0) {
					DeviceSettingsAdvancedActivity.preferences.putInt2(
							"vibrateTime", 0);
					vibrateSwitch.setImageDrawable(getResources().getDrawable(
							R.drawable.switch_off));
				} else {
					DeviceSettingsAdvancedActivity.preferences.putInt2(
							"vibrateTime", 100);
					vibrateSwitch.setImageDrawable(getResources().getDrawable(
							R.drawable.switch_on));
				}
			}
		});

		headsetSwitch = (ImageView) findViewById(R.id.headset_switch);
		if (DeviceManager.currentIrDevice.hasIrEmitter()) {
			((TextView) findViewById(R.id.setting_headset)).setVisibility(View.GONE);
			headsetSwitch.setVisibility(View.GONE);
		} else {
			// promptHeadset defaults to -1 when unset, which shows off; only values above 0 show
			// on, and toggling writes 0 or 1.
			if (DeviceSettingsAdvancedActivity.preferences.getInt("promptHeadset",
					-1) > 0) {
				headsetSwitch.setImageDrawable(getResources().getDrawable(
						R.drawable.switch_on));
			} else {
				headsetSwitch.setImageDrawable(getResources().getDrawable(
						R.drawable.switch_off));
			}

			headsetSwitch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The toggle happens only after the user confirms the prompt; the cancel
					// listener is empty, so declining leaves the setting unchanged.
					DialogUtil.showChooseDialog(
							DeviceSettingsAdvancedActivity.this.getActivity(),
							getString(R.string.confirm_restart_app),
							new OnClickListener() {

								@Override
								public void onClick(android.view.View view) {
									if (DeviceSettingsAdvancedActivity.preferences
											.getInt("promptHeadset", -1) > 0) {
										DeviceSettingsAdvancedActivity.preferences
												.putInt2("promptHeadset", 0);
										headsetSwitch
												.setImageDrawable(getResources()
														.getDrawable(
																R.drawable.switch_off));
									} else {
										DeviceSettingsAdvancedActivity.preferences
												.putInt2("promptHeadset", 1);
										headsetSwitch
												.setImageDrawable(getResources()
														.getDrawable(
																R.drawable.switch_on));
									}
								}
							}, new OnClickListener() {

								@Override
								public void onClick(android.view.View view) {
								}
							});
				}
			});
		}

		channelSwitch = (ImageView) findViewById(R.id.channel_switch);
		
		// A channel digit count of 3 shows on, anything else off. Toggling writes 3 or 2 and saves
		// the device.
		if (device.getChannelDigit() == 3) {				
			channelSwitch.setImageDrawable(getResources().getDrawable(
					R.drawable.switch_on));
		} else {
			channelSwitch.setImageDrawable(getResources().getDrawable(
					R.drawable.switch_off));
		}

		channelSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (device.getChannelDigit() == 3) {
					device.setChannelDigit(2);
					channelSwitch.setImageDrawable(getResources().getDrawable(
							R.drawable.switch_off));
				} else {
					device.setChannelDigit(3);
					channelSwitch.setImageDrawable(getResources().getDrawable(
							R.drawable.switch_on));
				}
				deviceSaver.updateDevice(device);

			}
		});

		// The switch is bound for every device type but shown only for CABLE, compared ignoring
		// case.
		if (!device.getType().equalsIgnoreCase("CABLE")) {
			((TextView) findViewById(R.id.remote_settings_textview_channel_digit))
			.setVisibility(View.GONE);
			channelSwitch.setVisibility(View.GONE);
		}
		
	}
}
