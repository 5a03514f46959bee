/*
 * Drives a two-page DVD remote screen, built on BaseDeviceActivity's remote, device, sendKey and
 * blockedKeys. findViewsById inflates a playback pad and a menu pad into remoteViews, which a
 * ViewPager shows as pages 0 and 1. Three shared buttons outside the pager change role with the
 * page through updateButtons, which also sets onFirstPage. onClick reads onFirstPage to choose
 * which key each shared button sends. Several handlers use sendKey's boolean result to fall back
 * to another key when the first one is not accepted. initListener builds the pager and key map
 * only when the remote is configured.
 */
package com.renvolor.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.layout.ToastHelper;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.widget.GalleryPoint;

import java.util.ArrayList;

import org.and.lib.util.AppUtil;
import org.and.lib.util.SystemOut;

@SuppressLint("ClickableViewAccessibility")
public class DeviceDvdActivity extends BaseDeviceActivity
	implements View.OnClickListener, View.OnTouchListener, PopupMenu.OnMenuItemClickListener
{
	/**
	 * Inflated with no parent and attached only when the pager instantiates it as page 0.
	 */
	private RelativeLayout playbackPad;
	private RelativeLayout menuPad;
	private ViewPager viewPager;
	private GalleryPoint pointIndicator;
	private ImageView muteButton;
	private ImageView powerButton;
	private ImageView ejectButton;
	private TextView muteLabel;
	private TextView powerLabel;
	private TextView ejectLabel;
	/**
	 * Index of the playback pad, used to pick the initial button set.
	 */
	private final int defaultPage = 0;
	/**
	 * Read by onClick to map the shared buttons: mute or return, power or home, and eject or menu.
	 */
	private boolean onFirstPage = true;
	/**
	 * Element order defines page order, and its size gives the adapter's page count.
	 */
	private ArrayList<View> remoteViews = new ArrayList<View>();
	
	@Override
	public int contentView() {
		return R.layout.device_dvd;
	}

	@SuppressLint("InflateParams") 
	@Override
	public void findViewsById() {
		this.muteButton = (ImageView)this.findViewById(R.id.dvd_mute);
		this.powerButton = (ImageView)this.findViewById(R.id.dvd_power);
		this.ejectButton = (ImageView)this.findViewById(R.id.dvd_eject);
		this.muteLabel = (TextView)this.findViewById(R.id.dvd_mute_text);
		this.powerLabel = (TextView)this.findViewById(R.id.dvd_power_text);
		this.ejectLabel = (TextView)this.findViewById(R.id.dvd_eject_text);
		// Inflated here so initValue can attach listeners before the pager ever shows the pads.
		this.playbackPad = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.device_dvd_remote1, null);
		this.menuPad = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.device_dvd_remote2, null);
		
		this.remoteViews.add(this.playbackPad);
		this.remoteViews.add(this.menuPad);
		this.viewPager = (ViewPager)this.findViewById(R.id.viewpager);
		this.pointIndicator = (GalleryPoint) findViewById(R.id.gallery_point);
		
		hintView = (TextView)findViewById(R.id.bottom);
	}
	
	@Override
	@SuppressLint("NewApi")
	public void initListener() {
		CommandSender.getInstance().sendCommand(this.getClass().getName());
		
		super.initListener();
		// If the remote is not configured, only the toast is shown. The pager stays without an
		// adapter, and the key map is not rebuilt.
		if(!remote.isConfigured()){
			ToastHelper.showToast(getApplicationContext(), getString(R.string.brandchoose_toast_internetconnectionerror));
		}
		else{
			CommandSender.getInstance().sendCommand(this.getClass().getName());
			this.setupPager();
			this.setupKeyMap();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("DeviceDvd");
		AnalyticsTracker.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("DeviceDvd");
		AnalyticsTracker.onPause(this);
	}
	
	@Override
	public void initValue() {
		this.findViewById(R.id.dvd_title).setOnClickListener(this);
		this.findViewById(R.id.dvd_mute).setOnClickListener(this);
		this.findViewById(R.id.dvd_power).setOnClickListener(this);
		this.findViewById(R.id.dvd_eject).setOnClickListener(this);
		
		// The pads are searched through their own findViewById, because they are not yet inside
		// the activity's view tree.
		this.playbackPad.findViewById(R.id.dvd_play).setOnClickListener(this);
		this.playbackPad.findViewById(R.id.dvd_stop).setOnClickListener(this);
		this.playbackPad.findViewById(R.id.dvd_left).setOnClickListener(this);
		this.playbackPad.findViewById(R.id.dvd_right).setOnClickListener(this);
		this.playbackPad.findViewById(R.id.dvd_prev).setOnClickListener(this);
		this.playbackPad.findViewById(R.id.dvd_next).setOnClickListener(this);
		
		this.menuPad.findViewById(R.id.dvd_menu_up).setOnClickListener(this);
		this.menuPad.findViewById(R.id.dvd_menu_down).setOnClickListener(this);
		this.menuPad.findViewById(R.id.dvd_menu_left).setOnClickListener(this);
		this.menuPad.findViewById(R.id.dvd_menu_right).setOnClickListener(this);
		this.menuPad.findViewById(R.id.dvd_ok).setOnClickListener(this);
		
		this.findViewById(R.id.dvd_number).setOnClickListener(this);
		this.findViewById(R.id.dvd_setting_btn).setOnClickListener(this);
		this.findViewById(R.id.dvd_back_btn).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.dvd_back_btn:
			// Closes the screen directly with finish instead of going through onBackPressed.
			this.finish();
			break;
		case R.id.dvd_title:
			this.showWindow(v);
			break;
		case R.id.dvd_setting_btn:
			{
				Intent intent = new Intent(this,DeviceSettingsActivity.class);
				intent.putExtra("device_id", this.device.getId());
				this.startActivity(intent);
			}
			break;
		case R.id.dvd_mute:
		{
			// The same view sends MUTE on page 0 and RETURN on the menu page, matching the icon
			// updateButtons set for it.
			if (this.onFirstPage) {
				this.sendKey("MUTE");
			}
			else {
				this.sendKey("RETURN");
			}
		}
			break;
		case R.id.dvd_power:
		{
			// On page 0, power goes through sendKeyHeld instead of sendKey. On the menu page the
			// same button sends HOME.
			if(this.onFirstPage)
				this.sendKeyHeld("POWER");
			else {
				this.sendKey("HOME");
			}
		}
			break;
		case R.id.dvd_eject:
		{
			if(this.onFirstPage){
				// When the remote does not accept EJECT, DVD/TV is tried instead. updateButtons
				// dims this button only when both keys are missing.
				if(this.sendKey("EJECT")==false){
					this.sendKey("DVD/TV");
				}
			}else {
				this.sendKey("MENU");
			}
		}
			break;
		case R.id.dvd_number:
			this.showNumberPad(this);
			break;
		case R.id.dvd_play:
			{
				this.sendKey("PLAY");
			}
			break;
		case R.id.dvd_stop:
			//if command is not support, try another
			{
				// PAUSE is sent only when STOP is rejected, so a single tap never sends both.
				if(this.sendKey("STOP") == false){
					this.sendKey("PAUSE");
				}
			}
			break;
		case R.id.dvd_left:
			//if command is not support, try another
			{
				// Tries REWIND, then LEFT, and stops at the first one accepted.
				if(this.sendKey("REWIND")==false){
					this.sendKey("LEFT");
				}
			}
			break;
		case R.id.dvd_right:
			//if command is not support, try another
			{
				// At most one key is sent: the first in the order FAST_FORWARD, FORWARD, RIGHT that
				// sendKey accepts.
				if(this.sendKey("FAST_FORWARD") == false){
					if(this.sendKey("FORWARD") == false)
					{
						this.sendKey("RIGHT");
					}
				}
			}
			break;
		case R.id.dvd_prev:
			this.sendKey("PREV");
			break;
		case R.id.dvd_next:
			this.sendKey("NEXT");
			break;
		case R.id.dvd_ok:
			this.sendKey("OK");
			break;
		case R.id.dvd_menu_up:
			this.sendKey("UP");
			break;
		case R.id.dvd_menu_down:
			this.sendKey("DOWN");
			break;
		case R.id.dvd_menu_left:
			this.sendKey("LEFT");
			break;
		case R.id.dvd_menu_right:
			this.sendKey("RIGHT");
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Returning false never consumes the touch, so normal click handling still runs.
		return false;
	}
	
	private void setupPager()
	{
		this.viewPager.setAdapter(new DvdPagerAdapter());
		// Unlike a timed variant, page changes here only swap the shared buttons and move the
		// indicator, and the pager never returns to page 0 by itself.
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
				updateButtons(arg0);
				pointIndicator.setActivatePoint(arg0);
			}
			
		});
		this.pointIndicator.setPointMarge(AppUtil.dip2px(this, 10.0F));
		// The count is hard-coded to 2 and has to be kept in step with the number of pads added to
		// remoteViews.
		this.pointIndicator.setPointCount(2);
		
		((TextView)this.findViewById(R.id.dvd_title)).setText(device.getRoom());
		// Applied directly because onPageSelected is not called for the page shown first.
		this.updateButtons(defaultPage);
	}
	
	/**
	 * Serves the pre-inflated pads. Each pad view doubles as its own page key, so isViewFromObject
	 * is a plain identity check.
	 */
	class DvdPagerAdapter extends PagerAdapter{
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
			// Returning the same view that was added makes isViewFromObject's identity comparison
			// succeed.
			return remoteViews.get(position);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}	
	}

	@SuppressLint("NewApi")
	private void updateButtons(int page)
	{
		// Any page other than 0 gets the menu button set, so adding a third pad would reuse it.
		if(page == 0)
		{
			this.muteButton.setImageDrawable(this.getResources().getDrawable(R.drawable.selector_mute_btn));
			this.powerButton.setImageDrawable(this.getResources().getDrawable(R.drawable.selector_turn_btn));
			this.ejectButton.setImageDrawable(this.getResources().getDrawable(R.drawable.selector_btn_eject));
			this.muteLabel.setText(this.getString(R.string.device_button_mute));
			this.powerLabel.setText(this.getString(R.string.device_button_power));
			this.ejectLabel.setText(this.getString(R.string.device_button_eject));
			// API 16 and later use an int image alpha. Older versions use a float view alpha,
			// where 0.12156862745 is 31/255, so both paths dim by the same amount.
			if(Build.VERSION.SDK_INT >= 16)
			{
				muteButton.setImageAlpha(remote.findKeyIndex("MUTE")<0?31:255);
				powerButton.setImageAlpha(remote.findKeyIndex("POWER")<0?31:255);
				// The eject button stays bright if either EJECT or DVD/TV exists, mirroring the
				// fallback in onClick.
				ejectButton.setImageAlpha((remote.findKeyIndex("EJECT")<0 && remote.findKeyIndex("DVD/TV")<0)?31:255);
			}
			else{
				muteButton.setAlpha(remote.findKeyIndex("MUTE")<0?0.12156862745f:1.0f);
				powerButton.setAlpha(remote.findKeyIndex("POWER")<0?0.12156862745f:1.0f);
				ejectButton.setAlpha((remote.findKeyIndex("EJECT")<0 && remote.findKeyIndex("DVD/TV")<0)?0.12156862745f:1.0f);
			}
			this.onFirstPage = true;
		}
		else{
			this.muteButton.setImageDrawable(this.getResources().getDrawable(R.drawable.selector_back2_btn));
			this.powerButton.setImageDrawable(this.getResources().getDrawable(R.drawable.selector_btn_home));
			this.ejectButton.setImageDrawable(this.getResources().getDrawable(R.drawable.selector_menu_btn));
			this.muteLabel.setText(this.getString(R.string.device_button_return));
			this.powerLabel.setText(this.getString(R.string.device_button_home));
			this.ejectLabel.setText(this.getString(R.string.device_button_menu));
			if(Build.VERSION.SDK_INT >= 16)
			{
				muteButton.setImageAlpha(remote.findKeyIndex("RETURN")<0?31:255);
				powerButton.setImageAlpha(remote.findKeyIndex("HOME")<0?31:255);
				ejectButton.setImageAlpha(remote.findKeyIndex("MENU")<0?31:255);
			}
			else{
				muteButton.setAlpha(remote.findKeyIndex("RETURN")<0?0.12156862745f:1.0f);
				powerButton.setAlpha(remote.findKeyIndex("HOME")<0?0.12156862745f:1.0f);
				ejectButton.setAlpha(remote.findKeyIndex("MENU")<0?0.12156862745f:1.0f);
			}
			// onClick reads this flag, so it must be updated here on every page change for the
			// shared buttons to send the right keys.
			this.onFirstPage = false;
		}
	}

	void setupKeyMap()
	{	
		// Clears first, so the map ends up holding exactly the keys listed below, each with value
		// 1.
		this.blockedKeys.clear();
		this.blockedKeys.put("MUTE", 1);
		this.blockedKeys.put("POWER", 1);
		this.blockedKeys.put("EJECT", 1);
		this.blockedKeys.put("HOME", 1);
		this.blockedKeys.put("RETURN", 1);
		this.blockedKeys.put("MENU", 1);
		this.blockedKeys.put("VOL+", 1);
		this.blockedKeys.put("VOL-", 1);
		this.blockedKeys.put("PLAY", 1);
		this.blockedKeys.put("STOP", 1);
		this.blockedKeys.put("REWIND", 1);
		this.blockedKeys.put("FAST_FORWARD", 1);
		this.blockedKeys.put("PREV", 1);
		this.blockedKeys.put("NEXT", 1);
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
		// Stored exactly as written, so any lookup must use the same string.
		this.blockedKeys.put("回看", 1);
	}
}
