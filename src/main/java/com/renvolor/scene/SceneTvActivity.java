/*
 * Drives a two-page TV remote screen for a scene. The ViewPager shows a channel page and a
 * menu-navigation page taken from pageViews. Selecting a page swaps the icons of the mute, power
 * and source buttons and sets onFirstPage, and onClick reads that flag to choose which key each of
 * those buttons sends. Showing the menu page starts a Chronometer-based idle timer: navigation
 * keys restart it, and it returns the pager to the channel page after about five seconds without a
 * press or when OK is pressed. findViewsById must run before initValue and setupPager, which use
 * the views it inflates and stores.
 */
package com.renvolor.scene;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.adapter.GroupItemAdapter;
import com.renvolor.app.CommandSender;
import com.renvolor.layout.ToastHelper;
import com.renvolor.tv.TvGuideActivity;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.widget.GalleryPoint;

import java.util.ArrayList;
import java.util.List;

import org.and.lib.util.AppUtil;

public class SceneTvActivity extends BaseSceneActivity implements View.OnClickListener, View.OnTouchListener {

	private ImageView muteButton;
	private ImageView powerButton;
	private ImageView sourceButton;
	private RelativeLayout remotePage1; // channel layout
	private RelativeLayout remotePage2; // menu layout
	private GalleryPoint galleryPoints;
	private ViewPager viewPager;
	private PopupWindow groupPopup; // group list

	private List<String> groupNames; // group names
	/**
	 * Index of the scene's input step, read in initListener; page 0's source button sends the
	 * command name stored at this index.
	 */
	private int deviceIndex;
	private final int initialPage = 0;
	/**
	 * True while page 0 is selected; updateButtons keeps it in step with the pager, and onClick
	 * branches on it for the three dual-use buttons.
	 */
	private boolean onFirstPage = true;

	/* for idle of menu page */
	private Chronometer idleTimer = null;
	/* marker for the timer state */
	private boolean timerRunning = false;
	/**
	 * Milliseconds of menu-page inactivity allowed; a tick returns to page 0 only once the elapsed
	 * time is strictly greater than this.
	 */
	private final int idleTimeoutMs = 5000;

	/**
	 * Holds the two inflated pages in pager order, index 0 channels and index 1 menu; the adapter
	 * re-adds these same views, so the listeners set in initValue survive paging.
	 */
	private ArrayList<View> pageViews = new ArrayList<View>();

	@Override
	public int contentView() {
		return R.layout.scene_tv;
	}

	@SuppressLint("InflateParams")
	@Override
	public void findViewsById() {
		muteButton = (ImageView) findViewById(R.id.tv_mute);
		powerButton = (ImageView) findViewById(R.id.tv_power);
		sourceButton = (ImageView) findViewById(R.id.tv_source);

		// Pages are inflated without a parent because the pager adapter attaches them itself when
		// a page is instantiated.
		remotePage1 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.device_tv_remote1, null);
		remotePage2 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.device_tv_remote2, null);
		pageViews.add(remotePage1);
		pageViews.add(remotePage2);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		galleryPoints = (GalleryPoint) findViewById(R.id.gallery_point);
	}

	@Override
	public void initListener() {
		super.initListener();

		// the scene's input step: the source button sends the command stored there
		deviceIndex = scene.getInputIndex();

		// If any controller is not configured, a toast is shown and the method returns before the
		// command is sent and before setupPager, so in that case the pager gets no adapter and the
		// idle timer is never fetched.
		for (int i = 0; i < deviceControllers.length; i++) {
			if (!deviceControllers[i].isConfigured()) {
				ToastHelper.showToast(getApplicationContext(), getString(R.string.brandchoose_toast_internetconnectionerror));
				return;
			}
		}

		// Sends this activity's fully qualified class name as the command.
		CommandSender.getInstance().sendCommand(this.getClass().getName());

		setupPager();
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("SceneTv");
		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("SceneTv");
		AnalyticsTracker.onPause(this);
	}

	@Override
	public void initValue() {
		findViewById(R.id.tv_title).setOnClickListener(this);

		findViewById(R.id.tv_mute).setOnClickListener(this);
		findViewById(R.id.tv_power).setOnClickListener(this);
		findViewById(R.id.tv_source).setOnClickListener(this);

		// remotePage1: Channel up/down
		remotePage1.findViewById(R.id.tv_up).setOnClickListener(this);
		remotePage1.findViewById(R.id.tv_down).setOnClickListener(this);

		// remote page 2: navigation
		remotePage2.findViewById(R.id.menu_up).setOnClickListener(this);
		remotePage2.findViewById(R.id.menu_down).setOnClickListener(this);
		remotePage2.findViewById(R.id.menu_left).setOnClickListener(this);
		remotePage2.findViewById(R.id.menu_right).setOnClickListener(this);
		remotePage2.findViewById(R.id.tv_ok).setOnClickListener(this);

		// buttons besides gallery
		findViewById(R.id.tv_number).setOnClickListener(this);
		findViewById(R.id.tv_channel_list).setOnClickListener(this);
		findViewById(R.id.setting_btn).setOnClickListener(this);
		findViewById(R.id.back_btn).setOnClickListener(this);
	}

	private void startIdleTimer() {
		// Resetting the base to now makes the timeout count from this call, so calling it again
		// simply restarts the count.
		idleTimer.setBase(SystemClock.elapsedRealtime());
		idleTimer.start();
		timerRunning = true;
	}

	private void stopIdleTimer() {
		idleTimer.stop();
		timerRunning = false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn:
			this.onBackPressed();
			break;
		case R.id.setting_btn:
			Intent intent = new Intent(this, SceneSettingsActivity.class);
			intent.putExtra("activity_id", scene.getId());
			startActivity(intent);
			break;
		case R.id.tv_down:
			dispatchKey("CH-");
			break;
		case R.id.tv_up:
			dispatchKey("CH+");
			break;
		case R.id.tv_title:
			this.showGroupPopup(view);
			return;
		// On page 0 this sends MUTE; on the menu page the same button sends RETURN, matching the
		// icon that updateButtons set.
		case R.id.tv_mute:
			if (onFirstPage) {
				dispatchKey("MUTE");
			} else {
				dispatchKey("RETURN");
			}
			break;
		case R.id.tv_power:
			if (onFirstPage) {
				// Power is the only key sent through dispatchPrimary rather than dispatchKey.
				dispatchPrimary("POWER");
			} else {
				dispatchKey("HOME");
			}
			break;
		case R.id.tv_source:
			if (onFirstPage) {
				// The command name comes from the scene's input step rather than a fixed key.
				dispatchKey(scene.getCommandName(deviceIndex));
			} else {
				dispatchKey("MENU");
			}
			break;
		case R.id.menu_up:
			dispatchKey("UP");
			// Navigation presses restart the idle count only while it is running, so each press
			// grants another full timeout on the menu page.
			if (timerRunning) {
				stopIdleTimer();
				startIdleTimer();
			}
			break;
		case R.id.menu_down:
			dispatchKey("DOWN");
			if (timerRunning) {
				stopIdleTimer();
				startIdleTimer();
			}
			break;
		case R.id.menu_left:
			dispatchKey("LEFT");
			if (timerRunning) {
				stopIdleTimer();
				startIdleTimer();
			}
			break;
		case R.id.menu_right:
			dispatchKey("RIGHT");
			if (timerRunning) {
				stopIdleTimer();
				startIdleTimer();
			}
			break;
		case R.id.tv_ok:
			dispatchKey("OK");
			// OK ends the menu session; stopping the timer before switching back to page 0 leaves
			// nothing ticking afterwards.
			if (timerRunning) {
				stopIdleTimer();
				viewPager.setCurrentItem(0);
			}
			break;
		case R.id.tv_channel_list:
			openTvGuide();
			break;
		case R.id.tv_number:
			showNumberPad(this);
			break;
		default:
			break;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
		}

		return false;
	}

	private void setupPager() {
		// view pager
		viewPager.setAdapter(new TvPagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// Page changes update both the button icons with onFirstPage and the indicator
				// dots; a change to page 1 also starts the idle timer through updateButtons.
				updateButtons(arg0);
				galleryPoints.setActivatePoint(arg0);
			}
		});
		// gallery points
		galleryPoints.setPointMarge((int) AppUtil.dip2px(SceneTvActivity.this, 10));
		// Two dots, matching the two entries in pageViews.
		galleryPoints.setPointCount(2);
		// Applies the page-0 icons at start, because onPageSelected is not called for the initial
		// page.
		updateButtons(initialPage);

		// set up idle timer
		idleTimer = (Chronometer) findViewById(R.id.tv_chronometer);
		idleTimer.setOnChronometerTickListener(new IdleTimeoutListener());
	}

	@SuppressLint("NewApi")
	private void updateButtons(int index) {
		if (index == 0) {
			muteButton.setImageDrawable(getResources().getDrawable(R.drawable.selector_mute_btn));
			powerButton.setImageDrawable(getResources().getDrawable(R.drawable.selector_turn_btn));
			sourceButton.setImageDrawable(getResources().getDrawable(R.drawable.selector_btn_input));
			// ImageView.setImageAlpha exists from API 16, and older versions fall back to view
			// alpha; only page 0 resets alpha, while page 1 leaves it as it is.
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				muteButton.setImageAlpha(255);
				powerButton.setImageAlpha(255);
			} else {
				muteButton.setAlpha(1f);
				powerButton.setAlpha(1f);
			}
			onFirstPage = true;
		} else {
			muteButton.setImageDrawable(getResources().getDrawable(R.drawable.selector_back2_btn));
			powerButton.setImageDrawable(getResources().getDrawable(R.drawable.selector_btn_home));
			sourceButton.setImageDrawable(getResources().getDrawable(R.drawable.selector_menu_btn));
			onFirstPage = false;
			// Every selection of page 1 restarts the idle count from zero.
			startIdleTimer();
		}
	}

	/* for pager view */
	class TvPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The page count follows pageViews, so adding a view there adds a page.
			return pageViews.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			((ViewPager) container).addView(pageViews.get(position));

			// The page view itself serves as the key object, which is why isViewFromObject can
			// compare by identity.
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {

			return arg0 == arg1;
		}

	}

	/* for idle of menu page */
	public class IdleTimeoutListener implements Chronometer.OnChronometerTickListener {

		@Override
		public void onChronometerTick(Chronometer chrono) {

			// Chronometer ticks about once a second, so with the base at t the first tick past
			// t+5000 ms, for example near t+6000, returns to page 0; onPageSelected then restores
			// the page-0 icons.
			if ((SystemClock.elapsedRealtime() - chrono.getBase()) > idleTimeoutMs) {

				// timer time out
				stopIdleTimer();
				viewPager.setCurrentItem(0);
			}
		}

	}

	/**
	 * Case-insensitive membership test against a fixed list of key names; the result depends only
	 * on command, and brand is not read. For example "ch+" gives true and "VOL" gives false, while
	 * a null command throws NullPointerException.
	 */
	static boolean isKnownKey(String command, String brand) {
		if (command.equalsIgnoreCase("POWER") || command.equalsIgnoreCase("MENU") || command.equalsIgnoreCase("INPUT")
				|| command.equalsIgnoreCase("MUTE") || command.equalsIgnoreCase("HOME") || command.equalsIgnoreCase("EXIT")
				|| command.equalsIgnoreCase("CH+") || command.equalsIgnoreCase("VOL-") || command.equalsIgnoreCase("VOL+")
				|| command.equalsIgnoreCase("CH-") || command.equalsIgnoreCase("UP") || command.equalsIgnoreCase("LEFT")
				|| command.equalsIgnoreCase("OK") || command.equalsIgnoreCase("RIGHT") || command.equalsIgnoreCase("DOWN")
				|| command.equalsIgnoreCase("1") || command.equalsIgnoreCase("2") || command.equalsIgnoreCase("3")
				|| command.equalsIgnoreCase("4") || command.equalsIgnoreCase("5") || command.equalsIgnoreCase("6")
				|| command.equalsIgnoreCase("7") || command.equalsIgnoreCase("8") || command.equalsIgnoreCase("9")
				|| command.equalsIgnoreCase("0") || command.equalsIgnoreCase("-/--") || command.equalsIgnoreCase("look_back"))
			return true;
		else
			return false;
	}

	/**
	 * Show chooser list of groups.
	 */
	@SuppressLint("InflateParams")
	private void showGroupPopup(View v) {
		// The popup is built once and cached, so room names are read from DeviceManager only on
		// first use.
		if (groupPopup == null) {

			groupNames = DeviceManager.listRoomNames();
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.group_list, null);
			ListView list = (ListView) view.findViewById(R.id.lvGroup);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					ToastHelper.showToast(getActivity(), "groups.get(position)" + groupNames.get(position));
					if (groupPopup != null) {
						groupPopup.dismiss();
					}
				}
			});
			list.setAdapter(new GroupItemAdapter(getActivity(), groupNames));
			// Full screen width and 200 dp high.
			groupPopup = new PopupWindow(view, AppUtil.getScreenWidth(getActivity()), (int) AppUtil.dip2px(getActivity(), 200));
		}

		groupPopup.setFocusable(true); // 设置PopupWindow可获得焦点
		groupPopup.setOutsideTouchable(true); // 设置PopupWindow可触摸
		groupPopup.setBackgroundDrawable(new BitmapDrawable());

		// Anchors the popup below the tapped title view.
		groupPopup.showAsDropDown(v);
	}

	private void openTvGuide() {
		Intent intent = new Intent(this, TvGuideActivity.class);
		// Reads the second device's id, so devices needs at least two entries.
		intent.putExtra("device_id", devices[1].getId());
		intent.putExtra("saved_musci_volume", savedVolume);
		startActivity(intent);
	}
}
