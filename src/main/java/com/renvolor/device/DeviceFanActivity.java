/*
 * Drives a fan remote screen that also shows outdoor weather. Views are bound in findViewsById and
 * then used by initValue, which registers this activity as their click listener. initListener
 * sends this class's name through CommandSender, starts a weather request for the current IR
 * device's area code and fills blockedKeys. The request's success callback and RefreshHandler
 * share data through the static DeviceManager.weather, and the handler copies it into the
 * temperature, air-quality and weather views.
 */
package com.renvolor.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.network.BaseTask;
import com.renvolor.util.AnalyticsTracker;

public class DeviceFanActivity extends BaseDeviceActivity implements
		View.OnClickListener, View.OnTouchListener {

	private ImageView fanSwitch;
	private ImageView fanSpeed;
	private ImageView fanShakeHead;
	private ImageView weatherIcon;
	private TextView commandMode;
	private TextView commandTiming;
	private TextView commandMore;
	private TextView outerDegree;
	private TextView outerAirQuality;
	private ImageView outerAirQualityImg;

	/**
	 * RefreshHandler acts only on this value; messages with any other what are ignored.
	 */
	private final static int MSG_REFRESH = 1;
	@Override
	public int contentView() {
		return R.layout.device_fan;
	}

	@Override
	public void findViewsById() {
		weatherIcon = (ImageView) findViewById(R.id.fan_weather);
		outerDegree = (TextView) findViewById(R.id.outer_degree);
		outerAirQuality = (TextView) findViewById(R.id.outer_air_quality);
		outerAirQualityImg = (ImageView) findViewById(R.id.outer_air_quality_img);
		commandMode = (TextView) findViewById(R.id.fan_command_mode);
		commandTiming = (TextView) findViewById(R.id.fan_command_timing);
		commandMore = (TextView) findViewById(R.id.fan_command_more);
		fanSpeed = (ImageView) findViewById(R.id.fan_speed);
		fanSwitch = (ImageView) findViewById(R.id.fan_switch);
		fanShakeHead = (ImageView) findViewById(R.id.fan_shake_head);
	}
	
	/**
	 * Returning false never consumes a touch, so normal click handling still runs; initValue
	 * registers only click listeners.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("DeviceFan");
		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("DeviceFan");
		AnalyticsTracker.onPause(this);
	}
	
	@Override
	public void initValue() {
		// Uses the fields assigned in findViewsById, so that method must run first or these calls
		// throw NullPointerException.
		commandMode.setOnClickListener(this);
		commandTiming.setOnClickListener(this);
		commandMore.setOnClickListener(this);
		fanSpeed.setOnClickListener(this);
		fanSwitch.setOnClickListener(this);
		fanShakeHead.setOnClickListener(this);
		findViewById(R.id.fan_setting_btn).setOnClickListener(this);
		findViewById(R.id.fan_back_btn).setOnClickListener(this);
	}
	
	/* (non-Javadoc)
	 * @see com.renvolor.device.BaseDeviceActivity#initListener()
	 */
	@Override
	public void initListener() {
		// The superclass setup runs before the command is sent, the weather request is made and
		// blockedKeys is filled.
		super.initListener();
		CommandSender.getInstance().sendCommand(getClass().getName());
		requestDeviceInfo();
		loadCommandMap();
	}

	private void requestDeviceInfo() {
	    try {
	        // The area code must parse as a positive integer: "101" starts a request, "0" skips
	        // it, and "abc" throws NumberFormatException, which the catch below prints and
	        // swallows.
	        String deviceId = DeviceManager.currentIrDevice.getAreaCode();
	        if (deviceId != null && !deviceId.isEmpty() && Integer.parseInt(deviceId) > 0) {
	            new ServerApi().fetchWeather(deviceId, new BaseTask() {
	                @Override
	                public void start() {}
    
	                @Override
	                public void startWith(Object result) {
	                    // The result object is not read here. The handler reads the values from
	                    // DeviceManager.weather, and posting through uiHandler moves the view
	                    // updates onto the activity's main thread.
	                    uiHandler.sendEmptyMessage(MSG_REFRESH);
	                }
	            });
	        }
	    } catch (Exception e){
	        e.printStackTrace();
	    }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fan_back_btn:
			this.onBackPressed();
			break;
		case R.id.fan_setting_btn:
			Intent intent = new Intent(this,
					DeviceSettingsActivity.class);
			intent.putExtra("device_id", device.getId());
			startActivity(intent);
			break;
		// Each fan button maps to one key name for sendKey, and these are the same five names
		// loadCommandMap puts into blockedKeys.
		case R.id.fan_switch:
			sendKey("POWER");
			break;
		case R.id.fan_speed:
			sendKey("fan_speed");
			break;
		case R.id.fan_shake_head:
			sendKey("swing");
			break;
		case R.id.fan_command_mode:
			sendKey("swing_mode");
			break;
		case R.id.fan_command_timing:
			sendKey("timing");
			break;
		case R.id.fan_command_more:
			showMorePad(DeviceFanActivity.this);
			break;
		default:
			break;
		}
	}

	/**
	 * Clearing first means a repeated call leaves exactly these five names in blockedKeys, each
	 * mapped to 1.
	 */
	void loadCommandMap() {
		blockedKeys.clear();
		blockedKeys.put("POWER", 1);
		blockedKeys.put("swing", 1);
		blockedKeys.put("swing_mode", 1);
		blockedKeys.put("fan_speed", 1);
		blockedKeys.put("timing", 1);
	}

	@SuppressLint("HandlerLeak")
	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH:
				// All values are read from DeviceManager.weather at handling time, so the views
				// show whatever weather was stored last.
				String temperature = DeviceManager.weather.getTemperature();
				String airQuality = DeviceManager.weather.getAqi();
				String airQualityLevel = DeviceManager.weather.getAqiLevel();
				outerDegree.setText(temperature);
				outerAirQuality.setText(airQuality);
				// levels 1-2 best, 3-4 better, 5-6 worst
				if (airQualityLevel.equals("1") || airQualityLevel.equals("2")) {
					outerAirQualityImg.setImageResource(R.drawable.air_best);
				} else if (airQualityLevel.equals("3") || airQualityLevel.equals("4")) {
					outerAirQualityImg.setImageResource(R.drawable.air_better);
				} else if (airQualityLevel.equals("5") || airQualityLevel.equals("6")) {
					outerAirQualityImg.setImageResource(R.drawable.air_worst);
				}
				// An air level outside "1" to "6" keeps the previous image. The weather checks run
				// in order, so "暴雨" and "雷阵雨" are tested before the bare "雨" they contain, and
				// "暴雪" before "雪"; reordering them would pick the generic icon. Text that matches
				// no branch keeps the old weather icon.
				String weather = DeviceManager.weather.getWeather();
				if (weather.equals("晴")) {
					weatherIcon.setImageResource(R.drawable.weather_sunny);
				} else if (weather.contains("暴雨")) {
					weatherIcon.setImageResource(R.drawable.weather_heavy_rain);
				} else if (weather.contains("雷阵雨")) {
					weatherIcon.setImageResource(R.drawable.weather_thunder_shower);
				} else if (weather.contains("雨")) {
					weatherIcon.setImageResource(R.drawable.weather_rainy);
				} else if (weather.contains("暴雪")) {
					weatherIcon.setImageResource(R.drawable.weather_heavy_snow);
				} else if (weather.contains("雪")) {
					weatherIcon.setImageResource(R.drawable.weather_snow);
				} else if (weather.equals("雾")) {
					weatherIcon.setImageResource(R.drawable.weather_fog);
				} else if (weather.equals("霾")) {
					weatherIcon.setImageResource(R.drawable.weather_haze);
				} else if (weather.contains("尘")) {
					weatherIcon.setImageResource(R.drawable.weather_dust);
				}
				break;
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Handler() with no argument binds to the looper of the thread that constructs the activity,
	 * which is the main thread for an activity, so handleMessage may touch views.
	 */
	protected Handler uiHandler = new RefreshHandler();
}
