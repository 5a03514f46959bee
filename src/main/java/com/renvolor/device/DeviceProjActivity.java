/*
 * Drives a projector remote screen. initListener sends the class name through CommandSender. When
 * remote is configured, it also hides buttons whose keys the remote lacks and fills blockedKeys;
 * otherwise it only shows a toast. Clicks and the hardware volume keys become key names for
 * sendKey or sendKeyHeld, and the source button falls back from INPUT to SOURCE.
 */
package com.renvolor.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.layout.ToastHelper;
import com.renvolor.util.AnalyticsTracker;

public class DeviceProjActivity extends BaseDeviceActivity implements
		View.OnClickListener, View.OnTouchListener {

	@Override
	public int contentView() {
		return R.layout.device_proj;
	}

	@Override
	public void findViewsById() {
		projPower = (ImageView) findViewById(R.id.proj_power);
		projSource = (ImageView) findViewById(R.id.proj_source);
		projReturn = (ImageView) findViewById(R.id.proj_return);
		projMenu = (ImageView) findViewById(R.id.proj_menu);
		hintView = (TextView) findViewById(R.id.bottom);
	}

	/* (non-Javadoc)
	 * @see com.renvolor.device.BaseDeviceActivity#initListener()
	 */
	@Override
	public void initListener() {
		super.initListener();
		CommandSender.getInstance().sendCommand(getClass().getName());
		if (!remote.isConfigured()) {
			ToastHelper.showToast(getApplicationContext(), getString(R.string.brandchoose_toast_internetconnectionerror));
		} else {
			// This runs only with loaded command data, since it queries the controller's keys. It
			// also needs device and the views set up in findViewsById.
			updateControlVisibility();
			loadCommandMap();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("DeviceProj");
		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("DeviceProj");
		AnalyticsTracker.onPause(this);
	}

	@Override
	public void initValue() {
		findViewById(R.id.proj_title).setOnClickListener(this);
		findViewById(R.id.proj_setting_btn).setOnClickListener(this);
		findViewById(R.id.proj_back_btn).setOnClickListener(this);
		projPower.setOnClickListener(this);
		projSource.setOnClickListener(this);
		projReturn.setOnClickListener(this);
		projMenu.setOnClickListener(this);
		findViewById(R.id.proj_up).setOnClickListener(this);
		findViewById(R.id.proj_down).setOnClickListener(this);
		findViewById(R.id.proj_left).setOnClickListener(this);
		findViewById(R.id.proj_right).setOnClickListener(this);
		findViewById(R.id.proj_ok).setOnClickListener(this);
		findViewById(R.id.proj_zoom_up).setOnClickListener(this);
		findViewById(R.id.proj_zoom_down).setOnClickListener(this);
		findViewById(R.id.proj_more).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		v.setSoundEffectsEnabled(false);
		switch (v.getId()) {
		case R.id.proj_back_btn:
			this.onBackPressed();
			break;
		case R.id.proj_title:
			showWindow(v);
			break;
		case R.id.proj_setting_btn:
			Intent intent = new Intent(this,
					DeviceSettingsActivity.class);
			intent.putExtra("device_id", device.getId());
			startActivity(intent);
			break;

		case R.id.proj_power:
			sendKeyHeld("POWER");
			break;
		case R.id.proj_source:
			// If sendKey refuses INPUT, SOURCE is tried. For example, a remote with only SOURCE
			// gets SOURCE sent on the second call.
			if(!sendKey("INPUT")) {
				sendKey("SOURCE");
			}
			break;
		case R.id.proj_return:
			sendKey("RETURN");
			break;
		case R.id.proj_menu:
			sendKey("MENU");
			break;

		case R.id.proj_more:
			showMorePad(DeviceProjActivity.this);
			break;

		case R.id.proj_ok:
			sendKey("OK");
			break;
		case R.id.proj_up:
			sendKey("UP");
			break;
		case R.id.proj_down:
			sendKey("DOWN");
			break;
		case R.id.proj_left:
			sendKey("LEFT");
			break;
		case R.id.proj_right:
			sendKey("RIGHT");
			break;
		case R.id.proj_zoom_down:
			sendKey("ZOOM_DOWN");
			break;
		case R.id.proj_zoom_up:
			sendKey("ZOOM_UP");
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			sendKey("ZOOM_DOWN");
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			sendKey("ZOOM_UP");
			break;
		default:
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Volume key-up events are consumed as well, so neither half of the press reaches the
		// superclass.
		boolean handle = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		default:
			handle = super.onKeyUp(keyCode, event);
		}
		return handle;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		
		return false;
	}

	private void updateControlVisibility() {
		// Buttons are only ever hidden here, never shown again, so a later call cannot bring one
		// back.
		TextView title = (TextView)findViewById(R.id.proj_title);
		title.setText(device.getRoom());

		// A negative findKeyIndex means the key is missing. The source button stays if either
		// INPUT or SOURCE exists, which matches the fallback in onClick.
		if (remote.findKeyIndex("INPUT") < 0 && remote.findKeyIndex("SOURCE") < 0) {
			projSource.setVisibility(View.GONE);
		}
		if (remote.findKeyIndex("RETURN") < 0) {
			projReturn.setVisibility(View.GONE);
		}
		if (remote.findKeyIndex("MENU") < 0) {
			projMenu.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Clears blockedKeys, then adds 11 names, each mapped to 1; SOURCE is not among them.
	 */
	void loadCommandMap() {
		blockedKeys.clear();
		blockedKeys.put("POWER", 1);
		blockedKeys.put("INPUT", 1);
		blockedKeys.put("RETURN", 1);
		blockedKeys.put("MENU", 1);
		blockedKeys.put("UP", 1);
		blockedKeys.put("LEFT", 1);
		blockedKeys.put("OK", 1);
		blockedKeys.put("RIGHT", 1);
		blockedKeys.put("DOWN", 1);
		blockedKeys.put("ZOOM_UP", 1);
		blockedKeys.put("ZOOM_DOWN", 1);
	}

	/**
	 * Kept as fields so initValue can attach listeners and updateControlVisibility can hide them.
	 */
	private ImageView projPower;
	private ImageView projSource;
	private ImageView projReturn;
	private ImageView projMenu;
}
