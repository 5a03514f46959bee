/*
 * Drives a remote screen with mute, power, menu, arrow and OK buttons. initValue registers this
 * activity as click listener on every button. initListener sends the class name through
 * CommandSender, then fills blockedKeys when remote is configured and otherwise shows a toast.
 * onClick turns each button into a key name for sendKey or sendKeyHeld, or opens settings, the
 * more pad or a window anchored at the title. A pager adapter and a chronometer listener return a
 * ViewPager to its first page.
 */
package com.renvolor.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.layout.ToastHelper;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.widget.GalleryPoint;

import java.util.ArrayList;

public class DevicePAActivity extends BaseDeviceActivity implements
		View.OnClickListener, View.OnTouchListener {

	@Override
	public int contentView() {
		return R.layout.device_pa;
	}

	@SuppressLint("InflateParams")
	@Override
	public void findViewsById() {
		// Only these three buttons are kept as fields because setButtonIcons swaps their
		// drawables; the other buttons are reached by id in initValue.
		muteButton = (ImageView) findViewById(R.id.pa_mute);
		powerButton = (ImageView) findViewById(R.id.pa_power);
		menuButton = (ImageView) findViewById(R.id.pa_menu);
	}

	/* (non-Javadoc)
	 * @see com.renvolor.device.BaseDeviceActivity#initListener()
	 */
	@Override
	public void initListener() {
		super.initListener();
		CommandSender.getInstance().sendCommand(getClass().getName());
		// When remote is not configured, blockedKeys is left as it was.
		if (!remote.isConfigured()) {
			ToastHelper.showToast(getApplicationContext(), getString(R.string.brandchoose_toast_internetconnectionerror));
		} else {
			loadCommandMap();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("DevicePa");
		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("DevicePa");
		AnalyticsTracker.onPause(this);
	}

	@Override
	public void initValue() {
		findViewById(R.id.pa_title).setOnClickListener(this);
		findViewById(R.id.pa_setting_btn).setOnClickListener(this);
		findViewById(R.id.pa_back_btn).setOnClickListener(this);
		
		findViewById(R.id.pa_mute).setOnClickListener(this);
		findViewById(R.id.pa_power).setOnClickListener(this);
		findViewById(R.id.pa_menu).setOnClickListener(this);

		findViewById(R.id.pa_up).setOnClickListener(this);
		findViewById(R.id.pa_down).setOnClickListener(this);
		
		findViewById(R.id.pa_left).setOnClickListener(this);
		findViewById(R.id.pa_right).setOnClickListener(this);
		findViewById(R.id.pa_ok).setOnClickListener(this);

		
		findViewById(R.id.pa_more).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// View.performClick plays the click sound before it calls onClick, so this silences later
		// clicks on the same view.
		v.setSoundEffectsEnabled(false);		
		switch (v.getId()) {
		case R.id.pa_back_btn:
			this.onBackPressed();
			break;
		case R.id.pa_setting_btn:
			Intent intent = new Intent(this, DeviceSettingsActivity.class);
			intent.putExtra("device_id", device.getId());
			startActivity(intent);
			break;

		case R.id.pa_mute:
			sendKey("MUTE");
			break;
		case R.id.pa_power:
			// Power is the only key here that goes through sendKeyHeld.
			sendKeyHeld("POWER");
			break;
		case R.id.pa_menu:
			sendKey("MENU");
			break;

		case R.id.pa_up:
			sendKey("UP");
			break;
		case R.id.pa_down:
			sendKey("DOWN");
			break;
		case R.id.pa_left:
			sendKey("LEFT");
			break;
		case R.id.pa_right:
			sendKey("RIGHT");
			break;
			
		case R.id.pa_ok:
			sendKey("OK");
			break;
		case R.id.pa_more:
			showMorePad(DevicePAActivity.this);
			break;
		case R.id.pa_title:
			showWindow(v);
			break;
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    // Returning false leaves the event unconsumed, so the view's click handling still runs.
	    boolean action = event.getAction() == MotionEvent.ACTION_DOWN;
	    return false;
	}

	@SuppressLint("NewApi")
	private void setButtonIcons(int index) {
		// Index 0 sets the mute, power and input icons and restores full opacity. Any other index
		// sets the back, home and menu icons without touching opacity, so an alpha changed
		// elsewhere stays until index 0 is passed again.
		if (index == 0) {
			muteButton.setImageDrawable(this.getResources().getDrawable(R.drawable.selector_mute_btn));
			powerButton.setImageDrawable(this.getResources().getDrawable(R.drawable.selector_turn_btn));
			menuButton.setImageDrawable(this.getResources().getDrawable(R.drawable.selector_btn_input));
			// setImageAlpha exists from API 16 and takes values from 0 to 255, so 255 is opaque.
			// Older versions use View.setAlpha, where 1.0f means full opacity for the whole view.
			if (Build.VERSION.SDK_INT >= 16) {
				muteButton.setImageAlpha(255);
				powerButton.setImageAlpha(255);
			} else  {
				muteButton.setAlpha(1.0f);
				powerButton.setAlpha(1.0f);
			}
		} else if (index != 0) {
			muteButton.setImageDrawable(this.getResources().getDrawable(R.drawable.selector_back2_btn));
			powerButton.setImageDrawable(this.getResources().getDrawable(R.drawable.selector_btn_home));
			menuButton.setImageDrawable(this.getResources().getDrawable(R.drawable.selector_menu_btn));
		}
	}

	/**
	 * Clears blockedKeys, then adds 28 names, each mapped to 1. The set includes channel, volume
	 * and digit keys that no case in onClick sends.
	 */
	void loadCommandMap() {
		blockedKeys.clear();
		blockedKeys.put("MUTE", 1);
		blockedKeys.put("POWER", 1);
		blockedKeys.put("INPUT", 1);
		blockedKeys.put("HOME", 1);
		blockedKeys.put("RETURN", 1);
		blockedKeys.put("MENU", 1);
		blockedKeys.put("CH+", 1);
		blockedKeys.put("CH-", 1);
		blockedKeys.put("VOL+", 1);
		blockedKeys.put("VOL-", 1);
		blockedKeys.put("UP", 1);
		blockedKeys.put("LEFT", 1);
		blockedKeys.put("OK", 1);
		blockedKeys.put("RIGHT", 1);
		blockedKeys.put("DOWN", 1);
		blockedKeys.put("1", 1);
		blockedKeys.put("2", 1);
		blockedKeys.put("3", 1);
		blockedKeys.put("4", 1);
		blockedKeys.put("5", 1);
		blockedKeys.put("6", 1);
		blockedKeys.put("7", 1);
		blockedKeys.put("8", 1);
		blockedKeys.put("9", 1);
		blockedKeys.put("0", 1);
		blockedKeys.put("+10", 1);
		blockedKeys.put("BACK", 1);
		blockedKeys.put("回看", 1);
	}

	public class PageResetTickListener implements Chronometer.OnChronometerTickListener {
		
		@Override
		public void onChronometerTick(Chronometer chronometer) {
			// This is the time in milliseconds since the chronometer's base. With a base set 6000
			// ms ago, 6000 > 5000, so the pager moves to page 0 on this tick and on every later
			// tick until the base is reset.
			long time = SystemClock.elapsedRealtime() - chronometer.getBase();
			if (time > autoReturnDelayMs) {
				pager.setCurrentItem(0);
			}
		}
	}

	/**
	 * instantiateItem returns the page view itself as the page key, which lets isViewFromObject
	 * compare by identity.
	 */
	class DevicePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ViewPager pViewPager = ((ViewPager) container);
			// Removes the view found by position in pageViews, so the list must not change between
			// adding and removing a page.
			pViewPager.removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ViewPager pViewPager = ((ViewPager) container);
			pViewPager.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	private GalleryPoint galleryPoint;
	private ViewPager pager;
	private final int initialPage = 0;
	private Chronometer autoReturnTimer = null;
	private boolean timerStarted = false;
	private ArrayList<View> pageViews = new ArrayList<View>();
	private ImageView muteButton;
	private ImageView powerButton;
	private ImageView menuButton;
	/**
	 * Milliseconds, compared with SystemClock.elapsedRealtime differences in
	 * PageResetTickListener.
	 */
	private final int autoReturnDelayMs = 5000;

}
