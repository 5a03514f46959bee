/*
 * Drives a two-page on-screen DVD remote for a scene. findViewsById inflates both pager pages,
 * initListener checks that every device controller is configured before building the pager, and
 * initValue wires each button to onClick. onClick turns taps into key names passed to the
 * inherited dispatchKey or dispatchPrimary. The three top buttons change meaning with isFirstPage,
 * which updateSourceIcons sets whenever the pager selects a page. The number button opens a bottom
 * dialog whose grid buttons go through handleNumberKey, and analytics page start and end are
 * paired in onResume and onPause.
 */
package com.renvolor.scene;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.layout.ToastHelper;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.widget.GalleryPoint;

import java.util.ArrayList;

import org.and.lib.aquery.AndQuery;
import org.and.lib.base.AndAdapter;
import org.and.lib.base.BaseAdapter;
import org.and.lib.util.AppUtil;
import org.and.lib.util.SystemOut;

public class SceneDvdActivity extends BaseSceneActivity implements View.OnClickListener, View.OnTouchListener {
	private ImageView sourceButton;// 音源
	private ImageView powerButton;// 电源Home
	private ImageView ejectButton;// MENU//弹出Eject
	private RelativeLayout remote1View, remote2View;// 遥控器pager视图
	private int sourceType; // 源类型
	private Dialog numberDialog2;
	private String[] numberKeys;// 数字键盘的key数组
	private ViewPager viewPager;
	private GalleryPoint galleryPoint;
	/**
	 * Page whose icon set initPager applies before any page-change callback fires; it has to match
	 * the pager's initial item, which is 0 by default.
	 */
	private final int startPage = 0;
	private boolean isFirstPage = true;// 是否在第一页
	/**
	 * Both remote pages, inflated once in findViewsById; the adapter adds and removes these same
	 * view objects instead of inflating new ones, so the listeners set in initValue survive
	 * paging.
	 */
	private ArrayList<View> pages = new ArrayList<View>();

	@Override
	public int contentView() {
		return R.layout.scene_dvd;
	}

	@Override
	public void findViewsById() {
		sourceButton = (ImageView) findViewById(R.id.dvd_source);
		powerButton = (ImageView) findViewById(R.id.dvd_power);
		ejectButton = (ImageView) findViewById(R.id.dvd_eject);
		// Viewpager
		remote1View = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.device_dvd_remote1, null);
		remote2View = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.device_dvd_remote2, null);
		// Index 0 in pages is the first remote page and index 1 the second; the views are inflated
		// with a null parent so the pager adapter can attach them later.
		pages.add(remote1View);
		pages.add(remote2View);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		galleryPoint = (GalleryPoint) findViewById(R.id.gallery_point);
	}

	@Override
	@SuppressLint("NewApi")
	public void initListener() {
		super.initListener();
		// The input index is cached here so the source button on the first page sends the command
		// named for it.
		sourceType = scene.getInputIndex();
		// Any unconfigured controller stops setup: a toast is shown and initPager is skipped, so
		// the pager gets no adapter and updateSourceIcons is not run here.
		for (int i = 0; i < deviceControllers.length; i++) {
			if (!deviceControllers[i].isConfigured()) {
				ToastHelper.showToast(getApplicationContext(),
						getString(R.string.brandchoose_toast_internetconnectionerror));
				return;
			}
		}
		CommandSender.getInstance().sendCommand(getClass().getName());

		initPager();
	}
	
	@Override 
	public void onResume() { 
	    super.onResume(); 
	    AnalyticsTracker.onPageStart("SceneDvd"); 
	    AnalyticsTracker.onResume(this); 
	} 
	 
	  @Override 
	    public void onPause() { 
	     super.onPause(); 
	     AnalyticsTracker.onPageEnd("SceneDvd"); 
	     AnalyticsTracker.onPause(this); 
	 } 

	@Override
	public void initValue() {
		// Relies on findViewsById having run first, since remote1View and remote2View must already
		// be inflated; buttons inside pager pages are looked up on the page views, the rest on the
		// activity layout.
		findViewById(R.id.dvd_title).setOnClickListener(this);

		findViewById(R.id.dvd_source).setOnClickListener(this);
		findViewById(R.id.dvd_power).setOnClickListener(this);
		findViewById(R.id.dvd_eject).setOnClickListener(this);

		remote1View.findViewById(R.id.dvd_play).setOnClickListener(this);
		remote1View.findViewById(R.id.dvd_stop).setOnClickListener(this);
		remote1View.findViewById(R.id.dvd_left).setOnClickListener(this);
		remote1View.findViewById(R.id.dvd_right).setOnClickListener(this);
		remote1View.findViewById(R.id.dvd_prev).setOnClickListener(this);
		remote1View.findViewById(R.id.dvd_next).setOnClickListener(this);

		remote2View.findViewById(R.id.dvd_menu_up).setOnClickListener(this);
		remote2View.findViewById(R.id.dvd_menu_down).setOnClickListener(this);
		remote2View.findViewById(R.id.dvd_menu_left).setOnClickListener(this);
		remote2View.findViewById(R.id.dvd_menu_right).setOnClickListener(this);

		remote2View.findViewById(R.id.dvd_ok).setOnClickListener(this);

		findViewById(R.id.dvd_number).setOnClickListener(this);
		findViewById(R.id.dvd_setting_btn).setOnClickListener(this);
		findViewById(R.id.dvd_back_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dvd_back_btn:// 返回
			finish();
			break;
		case R.id.dvd_setting_btn:// 场景编辑
			// Passes the scene id under "activity_id", the key SceneSettingsActivity reads to look
			// the scene up.
			Intent intent = new Intent(SceneDvdActivity.this, SceneSettingsActivity.class);
			intent.putExtra("activity_id", scene.getId());
			startActivity(intent);
			break;
		case R.id.dvd_power:
			// The three top buttons are reused: page 0 gives power, eject and source, while page 1
			// gives HOME, MENU and RETURN.
			if (isFirstPage) {// 电源
				dispatchPrimary("POWER");
			} else {
				dispatchKey("HOME");
			}
			break;
		case R.id.dvd_eject:
			if (isFirstPage) {// 弹出
				// dispatchKey reports a boolean; "DVD/TV" is tried first and "EJECT" is sent only
				// when that returns false.
				if (!dispatchKey("DVD/TV")) {
					dispatchKey("EJECT");
				}
			} else {
				dispatchKey("MENU");
			}
			break;
		case R.id.dvd_number:// 数字键盘
			showNumberDialog(SceneDvdActivity.this);
			break;
		case R.id.dvd_play:// 播放
			dispatchKey("PLAY");
			break;
		case R.id.dvd_stop:// 停止
			dispatchKey("STOP");
			break;
		case R.id.dvd_left:// 左
			dispatchKey("LEFT");
			break;
		case R.id.dvd_right:// 右
			dispatchKey("RIGHT");
			break;
		case R.id.dvd_prev:// 快退
			dispatchKey("REWIND");
			break;
		case R.id.dvd_next:// 快进
			dispatchKey("FORWARD");
			break;
		case R.id.dvd_ok:// ok键
			dispatchKey("OK");
			break;
		case R.id.dvd_menu_up:// 上
			dispatchKey("UP");
			break;
		case R.id.dvd_menu_down:// 下
			dispatchKey("DOWN");
			break;
		case R.id.dvd_menu_left:// 左
			dispatchKey("LEFT");
			break;
		case R.id.dvd_menu_right:// 右
			dispatchKey("RIGHT");
			break;
		case R.id.dvd_source:// 音源
			if (isFirstPage) {
				// Sends the command name the scene maps to the cached sourceType rather than a
				// fixed key.
				dispatchKey(scene.getCommandName(sourceType));
			} else {
				dispatchKey("RETURN");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves touch events unconsumed, so normal click handling still runs.
		return false;
	}

	/**
	 * 初始化ViewPager
	 */
	private void initPager() {
		// Page changes update both the button icons and the dot indicator; the scroll callbacks
		// only log.
		viewPager.setAdapter(new DvdPagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
				SystemOut.print("--------changed:" + arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				SystemOut.print("--------scrolled arg0:" + arg0);
				SystemOut.print("--------scrolled arg1:" + arg1);
				SystemOut.print("--------scrolled arg2:" + arg2);
			}

			@Override
			public void onPageSelected(int arg0) {
				SystemOut.print("--------selected:" + arg0);
				updateSourceIcons(arg0);
				galleryPoint.setActivatePoint(arg0);
			}
		});
		galleryPoint.setPointMarge(AppUtil.dip2px(this, 10.0F));
		// Two dots, matching the two views in pages.
		galleryPoint.setPointCount(2);
		// Applies the page-0 icons and sets isFirstPage to true before the user swipes.
		updateSourceIcons(startPage);
	}

	@SuppressLint("NewApi")
	private void updateSourceIcons(int page) {
		// Any page other than 0 gets the second icon set; alpha is reset to full only on page 0,
		// and the other branch leaves it unchanged.
		if (page == 0) {
			sourceButton.setImageDrawable(getResources().getDrawable(
					R.drawable.selector_btn_input));
			powerButton.setImageDrawable(getResources().getDrawable(
					R.drawable.selector_turn_btn));
			ejectButton.setImageDrawable(getResources().getDrawable(
					R.drawable.selector_btn_eject));
			// setImageAlpha takes 0 to 255 and needs API 16; older devices use View.setAlpha with
			// 0.0 to 1.0 instead.
			if (Build.VERSION.SDK_INT >= 16) {
				sourceButton.setImageAlpha(255);
				powerButton.setImageAlpha(255);
			} else {
				sourceButton.setAlpha(1.0F);
				powerButton.setAlpha(1.0F);
			}
			isFirstPage = true;
		} else {
			sourceButton.setImageDrawable(getResources().getDrawable(
					R.drawable.selector_back2_btn));
			powerButton.setImageDrawable(getResources().getDrawable(
					R.drawable.selector_btn_home));
			ejectButton.setImageDrawable(getResources().getDrawable(
					R.drawable.selector_menu_btn));
			isFirstPage = false;
		}
	}

	class DvdPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {
			((ViewPager) view).removeView(pages.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			((ViewPager) view).addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * 数字键 处理
	 */
	private void handleNumberKey(String key) {
		// The back label is compared by its localized string, the same value placed into
		// numberKeys, and sent as "look_back"; "./.." is sent as "-/--".
		if (getString(R.string.devicetv_button_back).equals(key)) {
			dispatchKey("look_back");
		} else if ("./..".equals(key)) {
			dispatchKey("-/--");
		} else if ("0".equals(key)) {
			// For "0" the array is scanned for the first entry equal to "0" or "0/10", ignoring
			// case, and that entry is sent. With the array built in showNumberDialog, the scan
			// reaches "0" at index 10 unless an earlier entry matches.
			for (int i = 0; i < numberKeys.length; i++) {
				if (numberKeys[i].equalsIgnoreCase("0")) {
					dispatchKey("0");
					break;
				} else if (numberKeys[i].equalsIgnoreCase("0/10")) {
					dispatchKey("0/10");
					break;
				}
			}
		} else {
			dispatchKey(key);
		}
	}

	/**
	 * 数字键盘
	 */
	private void showNumberDialog(Context context) {
		// Keys are built once; the twelve entries fill a three-column grid as four rows, with
		// back, 0 and ./.. on the last row.
		if (numberKeys == null) {
			numberKeys = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9",
					getString(R.string.devicetv_button_back), "0", "./..", };
		}
		// The dialog and its grid adapter are built only on the first call and reused afterwards,
		// so the key buttons keep their click handlers.
		if (numberDialog2 == null) {
			numberDialog2 = new Dialog(SceneDvdActivity.this);
			numberDialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
			numberDialog2.getWindow().setWindowAnimations(R.style.main_menu_animstyle);// 设置窗口弹出动画
			numberDialog2.setContentView(R.layout.device_tv_fragment_number);

			GridView numGrid = (GridView) numberDialog2.findViewById(R.id.tv_num_grid);
			numGrid.setNumColumns(3);
			BaseAdapter<String> adapter = new BaseAdapter<String>(SceneDvdActivity.this,
					R.layout.view_num_btn) {
				@Override
				protected AndAdapter.IViewHolder<String> createViewHolder() {
					return new AndAdapter.ViewHolder() {
						@Override
						public void update(Object t, int position, AndQuery aq) {
							// Each grid button's text is its key string, and the same string is
							// passed to handleNumberKey on tap.
							bind((String) t, position, aq);
						}

						private void bind(final String string, int pos, AndQuery aq) {
							((AndQuery) aq.find(R.id.button)).text(string);
							((AndQuery) aq.find(R.id.button)).clicked(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									handleNumberKey(string);
								}
							});
						}
					};
				}
			};
			adapter.setItems(numberKeys);
			numGrid.setAdapter(adapter);
		}

		numberDialog2.show();
		// Layout attributes are reapplied after every show(): the window spans the screen width,
		// sits at the bottom and has its decor padding removed.
		WindowManager.LayoutParams layoutParams = numberDialog2.getWindow().getAttributes();
		layoutParams.width = AppUtil.getScreenWidth(context);
		layoutParams.gravity = Gravity.BOTTOM;
		numberDialog2.getWindow().getDecorView().setPadding(0, 0, 0, 0);
		numberDialog2.getWindow().setAttributes(layoutParams);
	}

	/**
	 * Returns true when reallyKey is one of POWER, MENU, INPUT, MUTE, HOME, look_back, UP, LEFT,
	 * OK, RIGHT or DOWN, or when key is one of EJECT, HOME, RETURN, STOP, PLAY, REWIND or FORWARD,
	 * all compared ignoring case. HOME is accepted on either argument. reallyKey must not be null,
	 * and key is read only if no earlier test matched.
	 */
	static boolean isSpecialKey(String reallyKey, String key) {
		return reallyKey.equalsIgnoreCase("POWER") || reallyKey.equalsIgnoreCase("MENU")
				|| reallyKey.equalsIgnoreCase("INPUT") || key.equalsIgnoreCase("EJECT")
				|| reallyKey.equalsIgnoreCase("MUTE") || reallyKey.equalsIgnoreCase("HOME")
				|| key.equalsIgnoreCase("HOME") || reallyKey.equalsIgnoreCase("look_back")
				|| key.equalsIgnoreCase("RETURN") || reallyKey.equalsIgnoreCase("UP")
				|| reallyKey.equalsIgnoreCase("LEFT") || reallyKey.equalsIgnoreCase("OK")
				|| reallyKey.equalsIgnoreCase("RIGHT") || reallyKey.equalsIgnoreCase("DOWN")
				|| key.equalsIgnoreCase("STOP") || key.equalsIgnoreCase("PLAY")
				|| key.equalsIgnoreCase("REWIND") || key.equalsIgnoreCase("FORWARD");
	}
}
