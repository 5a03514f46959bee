/*
 * Drives a two-page TV remote in a ViewPager. The main page has channel up/down and the channel
 * guide, and the second page holds the menu arrows and OK. The three top buttons change meaning
 * with the page: updateButtonsForPage swaps their icons and labels, dims any whose key the remote
 * lacks, and sets isMainPage, which onClick reads to choose the key. Leaving page 0 starts a
 * Chronometer, and its tick listener snaps back to page 0 once 5000 ms pass without a menu key
 * press. findViewsById must run before initValue and initListener, since both use the views and
 * pages it stores.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.layout.ToastHelper;
import com.renvolor.tv.TvGuideActivity;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.widget.GalleryPoint;

import java.util.ArrayList;

import org.and.lib.util.AppUtil;

public class DeviceTVActivity extends BaseDeviceActivity implements
		View.OnClickListener, View.OnTouchListener {

	/**
	 * The three top buttons and their labels, reused for different keys on each page.
	 */
	private ImageView muteButton, powerButton, sourceButton;
	private TextView muteText, powerText, sourceText;

	private RelativeLayout remoteMainView, remoteMenuView;
	/**
	 * Holds the two inflated pages in order: index 0 is the main remote and index 1 the menu
	 * remote. The adapter and updateButtonsForPage both rely on this order.
	 */
	private ArrayList<View> pageViews = new ArrayList<View>();

	/**
	 * The buttons for this starting page are set directly in initViewPager.
	 */
	private final int initialPage = 0;

	private ViewPager viewPager;
	private GalleryPoint galleryPoint;
	/**
	 * True while page 0 is shown; decides what the mute, power and source buttons send in onClick.
	 */
	private boolean isMainPage = true;

	/**
	 * Assigned only in initViewPager, so startTimer and stopTimer depend on initListener having
	 * passed the remote check.
	 */
	private Chronometer timer = null;
	/**
	 * Set by startTimer and cleared by stopTimer, so it is true only while a page other than 0 is
	 * shown.
	 */
	private boolean isTimerRunning = false;
	/**
	 * Idle time allowed on the menu page, counted from the latest startTimer call.
	 */
	private final int timeoutMillis = 5000;// 5seconds

	@Override
	public int contentView() {
		return R.layout.device_tv;
	}

	@SuppressLint("InflateParams")
	@Override
	public void findViewsById() {

		muteButton = (ImageView) findViewById(R.id.tv_mute);
		powerButton = (ImageView) findViewById(R.id.tv_power);
		sourceButton = (ImageView) findViewById(R.id.tv_source);

		muteText = (TextView) findViewById(R.id.tv_mute_text);
		powerText = (TextView) findViewById(R.id.tv_power_text);
		sourceText = (TextView) findViewById(R.id.tv_source_text);

		// Inflated with a null parent because the pager adapter adds them itself. They are built
		// once and reused for the activity's whole life.
		remoteMainView = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.device_tv_remote0, null);
		remoteMenuView = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.device_tv_remote2, null);

		pageViews.add(remoteMainView);
		pageViews.add(remoteMenuView);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		galleryPoint = (GalleryPoint) findViewById(R.id.gallery_point);
		hintView = (TextView) findViewById(R.id.bottom);

	}

	@Override
	public void initListener() {

		super.initListener();

		CommandSender.getInstance().sendCommand(getClass().getName());

		// Without a configured remote, the toast shows and setup stops here. No adapter is set,
		// timer stays null, and resetKeyMap is skipped, so blockedKeys keeps whatever it already
		// held.
		if (remote == null || !remote.isConfigured()) {
			ToastHelper.showToast(getApplicationContext(),
					getString(R.string.brandchoose_toast_internetconnectionerror));
			return;
		}

		initViewPager();
		resetKeyMap();
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("DeviceTv");
		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("DeviceTv");
		AnalyticsTracker.onPause(this);
	}

	@Override
	public void initValue() {

		findViewById(R.id.tv_title).setOnClickListener(this);
		// Returning false lets the same press also count as a click, so onClick runs showWindow
		// after the battery test starts.
		findViewById(R.id.tv_title).setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						startBatteryTest();
						return false;
					}
				});

		findViewById(R.id.setting_btn).setOnClickListener(this);
		findViewById(R.id.back_btn).setOnClickListener(this);

		findViewById(R.id.tv_mute).setOnClickListener(this);
		findViewById(R.id.tv_power).setOnClickListener(this);
		findViewById(R.id.tv_source).setOnClickListener(this);

		// These buttons live in the inflated pages, not the content view, so they are found
		// through remoteMainView and remoteMenuView.
		remoteMainView.findViewById(R.id.tv_up).setOnClickListener(this);
		remoteMainView.findViewById(R.id.tv_down).setOnClickListener(this);
		remoteMainView.findViewById(R.id.tv_channel_list).setOnClickListener(
				this);

		remoteMenuView.findViewById(R.id.menu_up).setOnClickListener(this);
		remoteMenuView.findViewById(R.id.menu_down).setOnClickListener(this);
		remoteMenuView.findViewById(R.id.menu_left).setOnClickListener(this);
		remoteMenuView.findViewById(R.id.menu_right).setOnClickListener(this);
		remoteMenuView.findViewById(R.id.tv_ok).setOnClickListener(this);

		findViewById(R.id.tv_number).setOnClickListener(this);
		
	}

	private void startTimer() {

		// Resetting the base to now makes the tick listener measure idle time from this call.
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();
		isTimerRunning = true;
	}

	private void stopTimer() {

		timer.stop();
		isTimerRunning = false;
	}

	@Override
	public void onClick(View v) {

		v.setSoundEffectsEnabled(false);
		switch (v.getId()) {

		case R.id.back_btn:
			onBackPressed();
			break;
		case R.id.tv_mute:
			if (isMainPage) {
				sendKey("MUTE");
			} else {
				sendKey("RETURN");
			}
			break;
		case R.id.tv_power:
			if (isMainPage) {
				sendKeyHeld("POWER");
			} else {
				sendKey("HOME");
			}
			break;
		case R.id.tv_title:
			showWindow(v);
			break;
		case R.id.setting_btn:

			Intent intent = new Intent(this, DeviceSettingsActivity.class);
			intent.putExtra("device_id", device.getId());
			startActivity(intent);
			break;
		case R.id.tv_source:
			if (isMainPage) {

				// The chain tries INPUT, then SOURCE, then TV/AV, moving on each time sendKey
				// returns false. A remote with only TV/AV therefore sends that key.
				if (!sendKey("INPUT")) {

					if (!sendKey("SOURCE")) {

						sendKey("TV/AV");
					}
				}
			} else {
				
				sendKey("MENU");
			}
			break;
			
		case R.id.tv_number:

			// The fixed list in resetKeyMap has no digits, so "5" is present only if the remote
			// itself has a key named 5. Such a remote opens the number pad, and any other opens
			// the more pad.
			if(blockedKeys.containsKey("5")) {
				showNumberPad(this);
			}else{
				showMorePad(this);
			}
			break;

		case R.id.tv_up:
			sendKey("CH+");
			break;

		case R.id.tv_down:
			sendKey("CH-");
			break;

		case R.id.tv_channel_list:
			openTvGuide();
			break;

		case R.id.tv_ok:
			sendKey("OK");
			// The timer runs only away from page 0, so OK jumps back to the main page only when
			// pressed on the menu page.
			if (isTimerRunning) {
				stopTimer();
				viewPager.setCurrentItem(0);
			}
			break;

		case R.id.menu_up:
			sendKey("UP");
			// Stopping and restarting moves the base to now, so each arrow press grants the full
			// 5000 ms again.
			if (isTimerRunning) {
				stopTimer();
				startTimer();
			}
			break;

		case R.id.menu_down:
			sendKey("DOWN");
			if (isTimerRunning) {
				stopTimer();
				startTimer();
			}
			break;

		case R.id.menu_left:
			sendKey("LEFT");
			if (isTimerRunning) {
				stopTimer();
				startTimer();
			}
			break;

		case R.id.menu_right:
			sendKey("RIGHT");
			if (isTimerRunning) {
				stopTimer();
				startTimer();
			}
			break;

		default:
			break;
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {

		// Both branches are empty and the method always returns false, so no touch is consumed
		// here.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

		} else if (event.getAction() == MotionEvent.ACTION_UP) {

		}
		return false;
	}

	private void initViewPager() {

		viewPager.setAdapter(new RemotePagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int i) {
				updateButtonsForPage(i);
				galleryPoint.setActivatePoint(i);
				// Any page but 0 restarts the timer, and returning to page 0 stops it only when it
				// is running.
				if (i != 0) {
					startTimer();
				} else if (isTimerRunning) {
					stopTimer();
				}
			}

			@Override
			public void onPageScrolled(int i, float f, int j) {

			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
		galleryPoint.setPointMarge(AppUtil.dip2px(this, 10));
		// Two points, one for each entry in pageViews.
		galleryPoint.setPointCount(2);

		/************* show device name ****************/
		((TextView) findViewById(R.id.tv_title)).setText(device.getRoom());

		/************* enable buttons **************/
		updateButtonsForPage(initialPage);

		/*************** setup timer *************/
		timer = (Chronometer) findViewById(R.id.tv_chronometer);
		// The timeout itself is handled by the tick listener.
		timer.setOnChronometerTickListener(new ChronometerTickListener());
	}

	public class ChronometerTickListener implements
			Chronometer.OnChronometerTickListener {

		@Override
		public void onChronometerTick(Chronometer chronometer) {

			long currentTime = SystemClock.elapsedRealtime();
			long elpasedTime = currentTime - chronometer.getBase();
			// The check runs only on each tick, so the return happens at the first tick that finds
			// more than 5000 ms since the base, a little after five seconds.
			if (elpasedTime > timeoutMillis) {
				stopTimer();
				viewPager.setCurrentItem(0);
			}
		}
	}

	@SuppressLint("NewApi")
	private void updateButtonsForPage(int position) {
		// Page 0 restores mute, power and source; any other index gives return, home and menu.
		if (position == 0) {
			muteButton.setImageDrawable(getResources().getDrawable(
					R.drawable.selector_mute_btn));
			powerButton.setImageDrawable(getResources().getDrawable(
					R.drawable.selector_turn_btn));
			sourceButton.setImageDrawable(getResources().getDrawable(
					R.drawable.selector_btn_input));

			muteText.setText(getString(R.string.device_button_mute));
			powerText.setText(getString(R.string.device_button_power));
			sourceText.setText(getString(R.string.device_button_source));

			// From Jelly Bean on, setImageAlpha(31) dims only the image to 31 of 255. Older
			// versions use view alpha 0.12156862745098039f instead, which is the same 31/255 as a
			// float.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if (remote.findKeyIndex("MUTE") < 0) {
					muteButton.setImageAlpha(31);
				} else {
					muteButton.setImageAlpha(255);
				}
				if (remote.findKeyIndex("POWER") < 0) {
					powerButton.setImageAlpha(31);
				} else {
					powerButton.setImageAlpha(255);
				}
				// Source counts as present if any of the three keys tried by onClick exists,
				// matching its fallback chain.
				if (remote.findKeyIndex("INPUT") < 0 && 
					remote.findKeyIndex("SOURCE") < 0 &&
					remote.findKeyIndex("TV/AV") < 0) {
					sourceButton.setImageAlpha(31);
				} else {
					sourceButton.setImageAlpha(255);
				}
			} else {
				if (remote.findKeyIndex("MUTE") < 0) {
					muteButton.setAlpha(0.12156862745098039f);
				} else {
					muteButton.setAlpha(1.0f);
				}
				if (remote.findKeyIndex("POWER") < 0) {
					powerButton.setAlpha(0.12156862745098039f);
				} else {
					powerButton.setAlpha(1.0f);
				}
				if (remote.findKeyIndex("INPUT") < 0 && 
					remote.findKeyIndex("SOURCE") < 0 &&
					remote.findKeyIndex("TV/AV") < 0) {
					sourceButton.setAlpha(0.12156862745098039f);
				} else {
					sourceButton.setAlpha(1.0f);
				}
			}

			// Setting the flag here keeps onClick in step with the icons just shown.
			isMainPage = true;

		} else {
			muteButton.setImageDrawable(getResources().getDrawable(
					R.drawable.selector_back2_btn));
			powerButton.setImageDrawable(getResources().getDrawable(
					R.drawable.selector_btn_home));
			sourceButton.setImageDrawable(getResources().getDrawable(
					R.drawable.selector_menu_btn));

			muteText.setText(getString(R.string.device_button_return));
			powerText.setText(getString(R.string.device_button_home));
			sourceText.setText(getString(R.string.device_button_menu));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if (remote.findKeyIndex("RETURN") < 0) {
					muteButton.setImageAlpha(31);
				} else {
					muteButton.setImageAlpha(255);
				}
				if (remote.findKeyIndex("HOME") < 0) {
					powerButton.setImageAlpha(31);
				} else {
					powerButton.setImageAlpha(255);
				}
				if (remote.findKeyIndex("MENU") < 0) {
					sourceButton.setImageAlpha(31);
				} else {
					sourceButton.setImageAlpha(255);
				}
			} else {
				if (remote.findKeyIndex("RETURN") < 0) {
					muteButton.setAlpha(0.12156862745098039f);
				} else {
					muteButton.setAlpha(1.0f);
				}
				if (remote.findKeyIndex("HOME") < 0) {
					powerButton.setAlpha(0.12156862745098039f);
				} else {
					powerButton.setAlpha(1.0f);
				}
				if (remote.findKeyIndex("MENU") < 0) {
					sourceButton.setAlpha(0.12156862745098039f);
				} else {
					sourceButton.setAlpha(1.0f);
				}
			}

			isMainPage = false;
		}
	}

	void resetKeyMap(){
		// Cleared first so digit keys from an earlier remote don't linger. Every entry is stored
		// with value 1.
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
		
		// The loop is bounded by device.getButtonCount() but reads names from remote, so both must
		// describe the same key list. getKeyName must not return null.
		for(int k = 0; k < device.getButtonCount(); k++){
			String key = remote.getKeyName(k);
			// Only the digit keys and +10 found on the remote are added; other remote-specific
			// names are ignored.
			if(key.equals("1") || key.equals("2") ||
			   key.equals("3") || key.equals("4") ||
			   key.equals("5") || key.equals("6") ||
			   key.equals("7") || key.equals("8") ||
			   key.equals("9") || key.equals("0") || 
			   key.equals("+10")){
				
				blockedKeys.put(key, 1);
			}
		}
	}
	
	private void openTvGuide() {

		Intent intent = new Intent(this, TvGuideActivity.class);
		intent.putExtra("device_id", device.getId());
		// This extra key string must match exactly what TvGuideActivity reads.
		intent.putExtra("saved_musci_volume", this.savedVolume);
		startActivity(intent);
	}

	/**
	 * Serves the two prebuilt views rather than creating pages. instantiateItem adds the stored
	 * view and returns it as the page key, so isViewFromObject can compare by identity.
	 * destroyItem only detaches the view, keeping it in pageViews for reuse.
	 */
	class RemotePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public void destroyItem(ViewGroup viewgroup, int i, Object obj) {
			((ViewPager) viewgroup).removeView(pageViews.get(i));
		}

		@Override
		public Object instantiateItem(ViewGroup viewgroup, int i) {
			((ViewPager) viewgroup).addView(pageViews.get(i));
			return pageViews.get(i);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
	}
}
