/*
 * Drives a two-page cable-box remote screen, built on BaseDeviceActivity's remote, device, sendKey
 * and blockedKeys. findViewsById inflates the channel pad and the menu pad into remoteViews.
 * initValue wires their buttons, and initListener then builds the pager and key map only when the
 * remote is configured. Swiping changes the role of the three shared buttons through
 * updateButtons. A Chronometer timer returns the pager to the first page after five idle seconds
 * on any other page. The menu-pad keys restart that countdown, and OK ends it and jumps back at
 * once.
 */
package com.renvolor.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.layout.ToastHelper;
import com.renvolor.tv.TvGuideActivity;
import com.renvolor.util.NetworkUtil;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.widget.DialogUtil;
import com.renvolor.widget.GalleryPoint;

import java.util.ArrayList;

import org.and.lib.util.AppUtil;
import org.and.lib.util.SystemOut;

@SuppressLint({"NewApi", "ClickableViewAccessibility"})
@SuppressWarnings("deprecation")
public abstract class DeviceCableActivity extends BaseDeviceActivity
		implements View.OnClickListener, View.OnTouchListener, PopupMenu.OnMenuItemClickListener
{
	protected RelativeLayout channelPad;
	protected RelativeLayout menuPad;
	// Pages come from remoteViews through CablePagerAdapter, and the selected page index drives
	// updateButtons and the idle timer.
	protected ViewPager viewPager;
	protected GalleryPoint pointIndicator;
	protected ImageView muteButton;
	protected ImageView powerButton;
	protected ImageView tvButton;
	protected TextView muteLabel;
	protected TextView powerLabel;
	protected TextView tvLabel;
	// Index of the channel pad in remoteViews, used as the home page and the page the timeout
	// returns to.
	protected final int defaultPage = 0;
	// Set by updateButtons: true while page 0's button set is shown, false for the menu set.
	protected boolean onFirstPage = true;
	// Stays null until setupPager looks it up, so startTimer and stopTimer must not run before
	// setupPager has.
	protected Chronometer timer = null;
	// Lets the OK and arrow handlers react to the countdown only while it is active, so pressing
	// them on the home page leaves the timer alone.
	protected boolean timerRunning = false;
	// Idle limit checked on each chronometer tick against the time elapsed since the base was last
	// reset.
	protected final int timeoutMillis = 5000;
	// List order is page order: index 0 is the channel pad and index 1 is the menu pad, matching
	// the two points set on the indicator.
	protected ArrayList<View> remoteViews = new ArrayList<>();
	
	@Override
	public int contentView() {
		return R.layout.device_cable;
	}

	@SuppressLint("InflateParams") 
	@Override
	public void findViewsById() {
		// These three buttons and labels sit outside the pager, so they are shared by both pages
		// and relabelled by updateButtons.
		this.muteButton = (ImageView)this.findViewById(R.id.cable_mute);
		this.powerButton = (ImageView)this.findViewById(R.id.cable_power);
		this.tvButton = (ImageView)this.findViewById(R.id.cable_tv);
		this.muteLabel = (TextView)this.findViewById(R.id.cable_mute_text);
		this.powerLabel = (TextView)this.findViewById(R.id.cable_power_text);
		this.tvLabel = (TextView)this.findViewById(R.id.cable_tv_text);
		// The pads are inflated with no parent because the pager adapter attaches and detaches
		// them itself.
		this.channelPad = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.device_cable_remote1, null);
		this.menuPad = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.device_cable_remote2, null);
		
		// The order of these two adds fixes which pad is page 0 and which is page 1.
		this.remoteViews.add(this.channelPad);
		this.remoteViews.add(this.menuPad);
		this.viewPager = (ViewPager)this.findViewById(R.id.viewpager);
		this.pointIndicator = (GalleryPoint) findViewById(R.id.gallery_point);
		
		hintView = (TextView)findViewById(R.id.bottom);
	}
	
	@Override
	public void initListener() {
		super.initListener();
		// With an unconfigured remote, only a toast is shown: the pager gets no adapter, the key
		// map is left as it was, and the timer stays null.
		if(!remote.isConfigured()){
			ToastHelper.showToast(getApplicationContext(), getString(R.string.brandchoose_toast_internetconnectionerror));
		}
		else{
			// Reports the concrete class name, so each subclass is sent under its own name.
			CommandSender.getInstance().sendCommand(this.getClass().getName());
			this.setupPager();
			this.setupKeyMap();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("DeviceCable");
		AnalyticsTracker.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("DeviceCable");
		AnalyticsTracker.onPause(this);
	}
	
	@Override
	public void initValue() {
		this.findViewById(R.id.cable_title).setOnClickListener(this);
		// A long press on the title starts the battery test, while a plain click opens the window.
		this.findViewById(R.id.cable_title).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				startBatteryTest();
				// Returning false leaves the long press unconsumed, so the framework can still
				// deliver the click to onClick on release.
				return false;
			}
		});
		this.findViewById(R.id.cable_setting_btn).setOnClickListener(this);
		this.findViewById(R.id.cable_back_btn).setOnClickListener(this);
		this.findViewById(R.id.cable_mute).setOnClickListener(this);
		this.findViewById(R.id.cable_power).setOnClickListener(this);
		this.findViewById(R.id.cable_tv).setOnClickListener(this);
		
		// The pads are looked up through their own findViewById, since they are not yet in the
		// activity's view tree when this runs.
		this.channelPad.findViewById(R.id.cable_up).setOnClickListener(this);
		this.channelPad.findViewById(R.id.cable_down).setOnClickListener(this);
		this.channelPad.findViewById(R.id.cable_channel_list).setOnClickListener(this);
		
		this.menuPad.findViewById(R.id.cable_menu_up).setOnClickListener(this);
		this.menuPad.findViewById(R.id.cable_menu_down).setOnClickListener(this);
		this.menuPad.findViewById(R.id.cable_menu_left).setOnClickListener(this);
		this.menuPad.findViewById(R.id.cable_menu_right).setOnClickListener(this);
		this.menuPad.findViewById(R.id.cable_ok).setOnClickListener(this);
		
		this.findViewById(R.id.cable_number).setOnClickListener(this);
	}
	
	protected void startTimer()
	{
		// Resetting the base to the current elapsed time restarts the timeout window from zero,
		// because the tick listener measures from getBase().
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();
		timerRunning = true;
	}
	
	protected void stopTimer()
	{
		// Stopping halts the ticks, so no timeout can fire until startTimer runs again.
		timer.stop();
		timerRunning = false;
	}
	
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.cable_back_btn:
			this.onBackPressed();
			break;
		case R.id.cable_title:
			this.showWindow(v);
			break;
		case R.id.cable_up:
			this.sendKey("CH+");
			break;
		case R.id.cable_setting_btn:
			Intent intent = new Intent(this,DeviceSettingsActivity.class);
			intent.putExtra("device_id", this.device.getId());
			this.startActivity(intent);
			break;
		case R.id.cable_number:
			this.showNumberPad(this);
			break;
		case R.id.cable_down:
			this.sendKey("CH-");
			break;
		case R.id.cable_channel_list:
			this.openTvGuide();
			break;
		// OK ends menu navigation: when the countdown is active, it stops it and returns to the
		// channel pad without waiting for the five seconds.
		case R.id.cable_ok:
			this.sendKey("OK");
			if(timerRunning){
				this.stopTimer();
				viewPager.setCurrentItem(defaultPage);
			}
			break;
		case R.id.cable_menu_up:
			this.sendKey("UP");
			// Stopping and then starting resets the base, so each arrow press on the menu pad
			// grants a fresh five seconds. For example, a press at 4.9 s pushes the return to
			// about 9.9 s.
			if(timerRunning){
				this.stopTimer();
				this.startTimer();
			}
			break;
		case R.id.cable_menu_down:
			this.sendKey("DOWN");
			if(timerRunning){
				this.stopTimer();
				this.startTimer();
			}
			break;
		case R.id.cable_menu_left:
			this.sendKey("LEFT");
			if(timerRunning){
				this.stopTimer();
				this.startTimer();
			}
			break;
		case R.id.cable_menu_right:
			this.sendKey("RIGHT");
			if(timerRunning){
				this.stopTimer();
				this.startTimer();
			}
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{		
		// Hands the event to the activity's own touch handling instead of consuming it here.
		return super.onTouchEvent(event);
	}
	
	protected void setupPager()
	{
		// The adapter serves the pre-inflated pads, so swiping back and forth reuses the same view
		// objects and their listeners.
		this.viewPager.setAdapter(new CablePagerAdapter());
		this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
				SystemOut.print("--------changed:"+arg0);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				SystemOut.print("--------scrolled arg0:"+arg0);
				SystemOut.print("--------scrolled arg1:"+arg1);
				SystemOut.print("--------scrolled arg2:"+arg2);
			}
			@Override
			public void onPageSelected(int arg0) {
				SystemOut.print("--------selected:"+arg0);
				DeviceCableActivity.this.updateButtons(arg0);
				pointIndicator.setActivatePoint(arg0);
				// Selecting page 1 starts or restarts the countdown. Coming back to page 0, by
				// swipe or by timeout, stops it if it is still active.
				if (arg0 != defaultPage) {
					startTimer();
				} else if (timerRunning) {
					stopTimer();
				}
			}
			
		});
		// The count is fixed at 2 to match the two pads added in findViewsById.
		this.pointIndicator.setPointMarge(AppUtil.dip2px(this, 10.0F));
		this.pointIndicator.setPointCount(2);
		
		((TextView)this.findViewById(R.id.cable_title)).setText(device.getRoom());
		// The listener is not called for the initial page, so page 0's buttons are applied
		// directly here.
		this.updateButtons(defaultPage);
		
		// The timer is fetched last, after the page listener is set. The first page select must
		// therefore come from a user swipe after this method returns.
		timer = (Chronometer) this.findViewById(R.id.cable_chronometer);
		timer.setOnChronometerTickListener(new ChronometerTickListener());
	}
	
	// Uses each pad view itself as the page key, adding it to the container when the page is
	// created and removing it when the page is destroyed.
	class CablePagerAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return remoteViews.size();
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(remoteViews.get(position));
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(remoteViews.get(position));
			// Returning the view as the key is what lets isViewFromObject match it by identity.
			return remoteViews.get(position);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}	
	}
	
	public class ChronometerTickListener implements Chronometer.OnChronometerTickListener{
		@Override
		public void onChronometerTick(Chronometer c) 
		{
			// For example, with a base of 10000 ms, a tick at 15001 ms exceeds 5000 and triggers
			// the return. A tick at 15000 ms does not, because the check is strictly greater.
			if (SystemClock.elapsedRealtime() - c.getBase() > timeoutMillis) 
			{
				stopTimer();
				// Changing to page 0 fires onPageSelected, which swaps the buttons back. The timer
				// is already stopped, so that listener leaves it alone.
				viewPager.setCurrentItem(defaultPage);
			}
		}
	}

	@SuppressLint("NewApi")
	protected void updateButtons(int page)
	{
		// Page 0 shows mute, power and live TV, and any other page shows return, home and menu.
		// Each button is dimmed when the remote has no matching key.
		if(page == 0)
		{
			this.muteButton.setImageDrawable(this.getResources().getDrawable(R.drawable.selector_mute_btn));
			this.powerButton.setImageDrawable(this.getResources().getDrawable(R.drawable.selector_turn_btn));
			this.tvButton.setImageDrawable(this.getResources().getDrawable(R.drawable.selector_btn_tv));
			this.muteLabel.setText(this.getString(R.string.device_button_mute));
			this.powerLabel.setText(this.getString(R.string.device_button_power));
			this.tvLabel.setText(this.getString(R.string.device_button_live));
			// API 16 and later take an int image alpha from 0 to 255. Earlier versions fall back
			// to a float view alpha, where 31/255 ≈ 0.1216 gives the same dimming.
			if(Build.VERSION.SDK_INT>= 16)
			{
				// A negative index from findKeyIndex means the key is absent, so the button drops
				// to alpha 31 instead of fully opaque 255.
				muteButton.setImageAlpha(remote.findKeyIndex("MUTE")<0?31:255);
				powerButton.setImageAlpha(remote.findKeyIndex("POWER")<0?31:255);
				// The TV button is dimmed only when both TV and tv/radio are missing, so either
				// key keeps it bright.
				tvButton.setImageAlpha((remote.findKeyIndex("TV")<0 && remote.findKeyIndex("tv/radio")<0)?31:255);
			}
			else{
				muteButton.setAlpha(remote.findKeyIndex("MUTE")<0?0.1215686275f:1.0f);
				powerButton.setAlpha(remote.findKeyIndex("POWER")<0?0.1215686275f:1.0f);
				tvButton.setAlpha((remote.findKeyIndex("TV")<0 && remote.findKeyIndex("tv/radio")<0)?0.1215686275f:1.0f);
			}
			// Records which button set is showing, so other code can tell which key a shared
			// button stands for.
			this.onFirstPage = true;
		}
		else{
			this.muteButton.setImageDrawable(this.getResources().getDrawable(R.drawable.selector_back2_btn));
			this.powerButton.setImageDrawable(this.getResources().getDrawable(R.drawable.selector_btn_home));
			this.tvButton.setImageDrawable(this.getResources().getDrawable(R.drawable.selector_menu_btn));
			this.muteLabel.setText(this.getString(R.string.device_button_return));
			this.powerLabel.setText(this.getString(R.string.device_button_home));
			this.tvLabel.setText(this.getString(R.string.device_button_menu));
			if(Build.VERSION.SDK_INT>= 16)
			{
				muteButton.setImageAlpha(remote.findKeyIndex("RETURN")<0?31:255);
				powerButton.setImageAlpha(remote.findKeyIndex("HOME")<0?31:255);
				tvButton.setImageAlpha(remote.findKeyIndex("MENU")<0?31:255);
			}
			else{
				muteButton.setAlpha(remote.findKeyIndex("RETURN")<0?0.1215686275f:1.0f);
				powerButton.setAlpha(remote.findKeyIndex("HOME")<0?0.1215686275f:1.0f);
				tvButton.setAlpha(remote.findKeyIndex("MENU")<0?0.1215686275f:1.0f);
			}
			this.onFirstPage = false;
		}
	}
	
	protected void setupKeyMap()
	{
		// Clears first, so the map holds exactly this set of keys with value 1 and nothing left
		// over from earlier calls.
		this.blockedKeys.clear();
		this.blockedKeys.put("CH+", 1);
		this.blockedKeys.put("CH-", 1);
		this.blockedKeys.put("VOL+", 1);
		this.blockedKeys.put("VOL-", 1);
		
		this.blockedKeys.put("UP", 1);
		this.blockedKeys.put("LEFT", 1);
		this.blockedKeys.put("OK", 1);
		this.blockedKeys.put("RIGHT", 1);
		this.blockedKeys.put("DOWN", 1);
		
		this.blockedKeys.put("1", 1);
		this.blockedKeys.put("2", 1);
		this.blockedKeys.put("3", 1);
		this.blockedKeys.put("4", 1);
		this.blockedKeys.put("5", 1);
		this.blockedKeys.put("6", 1);
		this.blockedKeys.put("7", 1);
		this.blockedKeys.put("8", 1);
		this.blockedKeys.put("9", 1);
		this.blockedKeys.put("0", 1);
		this.blockedKeys.put("+10", 1);
		
		this.blockedKeys.put("BACK", 1);
	}

	private void openTvGuide(){
		// Without a network, only the confirmation dialog is shown, and its click listener does
		// nothing beyond letting the dialog close.
		if(!NetworkUtil.isNetworkAvailable())
		{
			DialogUtil.showConfirmDialog(getActivity(), getString(R.string.please_connect_network), new View.OnClickListener() {
				@Override
				public void onClick(View v) {}
			});
			return;
		}
		
		Intent intent = new Intent(this, TvGuideActivity.class);
		intent.putExtra("device_id", this.device.getId());
		// Passes the saved volume along with the device id under the extra key exactly as spelled
		// here, so the receiver must read it with the same spelling.
		intent.putExtra("saved_musci_volume", this.savedVolume);
		this.startActivity(intent);
	}
}
