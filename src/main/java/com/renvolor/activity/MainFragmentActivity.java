/*
 * Main screen with a two-page pager of device and scene lists, whose selected page is kept in a
 * shared preference store under "position". initValue sets the global DeviceManager references and
 * starts UpdateCheckThread, which checks for app updates and then resolves pending photo
 * recognition requests. It then loads devices and controllers under a static mutex that it shares
 * with that thread, and restores the last page. Clicks, onResume and the back key show and hide a
 * scaling add dialog and a pulsing guide hint, and leaving needs two back presses within 2.5
 * seconds. onDestroy stops the background thread's looper.
 */
package com.renvolor.activity;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lanvetix.zxing.app.QRCodeActivity;
import com.renvolor.BaseFragmentActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Device;
import com.renvolor.data.RecognitionResult;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.fragments.ChooseDeviceActivityFragment;
import com.renvolor.fragments.ChooseDeviceFragment;
import com.renvolor.fragments.DeviceListFragment;
import com.renvolor.fragments.SceneListFragment;
import com.renvolor.identify.PhotoRequestSuccessActivity;
import com.renvolor.layout.PagerSlidingTabStrip;
import com.renvolor.service.VoiceService;
import com.renvolor.user.LoginActivity;
import com.renvolor.user.UserInfoActivity;
import com.renvolor.user.UserSession;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.util.AppUpdater;
import com.renvolor.util.Mutex;
import com.renvolor.util.PreferenceStore;
import com.renvolor.util.UpdateDialogs;
import com.renvolor.util.UpdateHelper;
import com.renvolor.widget.TextViewPlus;

import java.util.ArrayList;
import java.util.List;

public class MainFragmentActivity extends BaseFragmentActivity implements AnimatorListener, OnClickListener {
	/**
	 * Static, so every instance of this activity uses one store; "position" holds the selected
	 * page, and "birthday" holds the time the add button was last pressed, with 0 meaning never.
	 */
	private static PreferenceStore mUserSharedPreferences = new PreferenceStore();// 公共区域的SharedPreference

	/**
	 * Guards DataRepository access between initUserData on the main thread and checkPhotoRequests
	 * on UpdateCheckThread.
	 */
	private static Mutex mMutex = new Mutex();
	// Keeps the scans of two instances apart while mMutex is let go for the downloads.
	private static Mutex mScanMutex = new Mutex();
	
	private ViewPager mPager;
	private TextViewPlus mDeviceTab, mSceneTab;
	/**
	 * Built again on each showGuideView call and kept so that hideGuideView can cancel it.
	 */
	private TranslateAnimation tGuideAnim = null;

	private RelativeLayout mDialogLayout;

	/**
	 * Holds only the closing scale animation, so onAnimationEnd can recognise it.
	 */
	private AnimatorSet animSet;

	/**
	 * Time of the back press that last showed the exit toast; 0 means no press is pending.
	 */
	private long lastBackClickTime = 0;

	private UpdateCheckThread mUpdateThread;

	private TextView mGuideText;

	private View mMaskView;

	@Override
	public int contentView() {
		return R.layout.main;
	}
	
	@Override
	public void findViewsById() {
		
		mDeviceTab       = (TextViewPlus) findViewById(R.id.tab_device);
		mSceneTab        = (TextViewPlus) findViewById(R.id.tab_activity);
		mPager           = (ViewPager) findViewById(R.id.pager);
		mMaskView        = findViewById(R.id.mask_add);
		mGuideText       = (TextView) findViewById(R.id.guide_text_main);
		mDialogLayout    = (RelativeLayout) findViewById(R.id.dialog_layout);
		
	}

	@Override
	public void initValue() {
		
		// The DeviceManager fields are set before the thread starts because checkVersionUpdate and
		// checkPhotoRequests read DeviceManager.appContext from that thread.
		CommandSender.getInstance().sendCommand(getClass().getName());
		DeviceManager.appContext = this;
		DeviceManager.baseContext = this;
		DeviceManager.mainActivity = this;
		
		// The thread runs alongside the rest of initValue, and its photo scan competes with
		// initUserData below for mMutex.
		mUpdateThread = new UpdateCheckThread();
		mUpdateThread.start();
		
		Log.e("MainFragmentActivity", "checkBaiduVersionUpdate" + System.currentTimeMillis() + "\n");
		checkBaiduVersionUpdate();

		
		Log.e("MainFragmentActivity", "autoLogin" + System.currentTimeMillis() + "\n");
		if(!UserSession.isLoggedIn()) {
			UserSession.autoLogin();
		}
		
		Log.e("MainFragmentActivity", "initUserData" + System.currentTimeMillis() + "\n");
		initUserData();
		
		
		Log.e("MainFragmentActivity", "MyPagerAdapter" + System.currentTimeMillis() + "\n");
		MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(adapter);
		
		// Restores the stored page; a value other than 0 or 1 leaves both tabs as they are and the
		// pager on its default first item.
		int position = mUserSharedPreferences.getInt("position", 0);
		if(position == 0) {
			mDeviceTab.setActivated(true);
			mSceneTab.setActivated(false);
			mPager.setCurrentItem(0, false);
		} else if(position == 1){
			mSceneTab.setActivated(true);
			mDeviceTab.setActivated(false);
			mPager.setCurrentItem(1, false);
		}
		
		lastBackClickTime = 0;
		
		Log.e("MainFragmentActivity", "initValue" + System.currentTimeMillis() + "\n");
	}
	
	/**
	 * Runs the version and photo checks off the main thread. Looper.prepare lets code on this
	 * thread create a Handler, and Looper.loop then blocks, so the thread stays alive after both
	 * checks finish, until the activity is destroyed.
	 */
	private class UpdateCheckThread extends Thread {
		/**
		 * Volatile because run writes these fields on the worker thread while quit runs on the
		 * main thread.
		 */
		private volatile Looper mLooper;
		private volatile boolean mQuit;

		public void run() {
			Looper.prepare();
			mLooper = Looper.myLooper();
			
			checkVersionUpdate();
			checkPhotoRequests();

			// If quit arrived during the checks, the loop is skipped. If it arrives after mLooper
			// is set, looper.quit ends the loop instead.
			if (!mQuit) {
				Looper.loop();
			}
		}

		/**
		 * Called from onDestroy. mLooper is still null if run has not reached prepare, and then
		 * only the mQuit flag keeps the thread from looping.
		 */
		void quit() {
			mQuit = true;
			Looper looper = mLooper;
			if (looper != null) {
				looper.quit();
			}
		}
	}

	@Override
	public void initListener() {
		findViewById(R.id.user_btn).setOnClickListener(this);
		findViewById(R.id.add_btn).setOnClickListener(this);
		
		// The long press that opens the QR scanner is only registered in demo mode.
		if (DeviceManager.demoMode) {
			findViewById(R.id.main_title).setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					startActivity(QRCodeActivity.class);
					return false;
				}
			});
		}
		
		// Swiping keeps the tab highlight and the stored position in step with the page; the tab
		// click listeners below do the same thing from the other side.
		mPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if(position == 0) {
					mDeviceTab.setActivated(true);
					mSceneTab.setActivated(false);
					mUserSharedPreferences.putInt2("position", 0);
				} else if(position == 1){
					mSceneTab.setActivated(true);
					mDeviceTab.setActivated(false);
					mUserSharedPreferences.putInt2("position", 1);
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		
		mDeviceTab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDeviceTab.setActivated(true);
				mSceneTab.setActivated(false);
				mUserSharedPreferences.putInt2("position", 0);
				mPager.setCurrentItem(0, false);
			}
		});
		
		mSceneTab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSceneTab.setActivated(true);
				mDeviceTab.setActivated(false);
				mUserSharedPreferences.putInt2("position", 1);
				mPager.setCurrentItem(1, false);
			}
		});
		
	}
	
    /**
     * Both fragments are created once in the constructor and handed out by getItem. The count is
     * fixed at 2, which matches the icons array and the two titles; any other position gets a null
     * title.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.TextIconTabProvider {
        private final int[] icons = {R.drawable.selector_tab_device, R.drawable.selector_tab_activity};
        private List<Fragment> fragmentList =new ArrayList<Fragment>();
        
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
            DeviceListFragment deviceFragment = DeviceListFragment.newInstance();
            fragmentList.add(deviceFragment);
            SceneListFragment sceneFragment = SceneListFragment.newInstance();
            fragmentList.add(sceneFragment);
        }
        
        
        @Override
        public CharSequence getPageTitle(int position) {
        	if(position == 0) {
        		return getApplication().getString(R.string.devices);
        	} else if(position == 1) {
        		return getApplication().getString(R.string.scenes);
        	}
        	return null;
        }
        
        @Override
        public int getCount() {
            return 2;
        }
        
        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }
        
        @Override
        public int getPageTextIconResId(int paramInt) {
        	 return icons[paramInt];
        }
    }

	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.user_btn) {// 我的个人信息
			OpenUserActivity();// 个人中心的其他界面
		} else if (v.getId() == R.id.add_btn) {
			// A nonzero press time stops onResume from showing the guide again.
			mUserSharedPreferences.putLong2("birthday", System.currentTimeMillis());
			showAddDialog(null);
		}
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		DeviceManager.baseContext = this;
		VoiceService.start(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.i("mainactivity", "onResume");

		VoiceService.start(this);
		AnalyticsTracker.onResume(this);
		
		DeviceManager.baseContext = this;
		
		// The guide appears only while the add button has never been pressed and no devices are
		// known. For example, a first launch with 0 devices shows it, and after the first press of
		// the add button it stays hidden.
		if (mUserSharedPreferences.getLong("birthday",0L) == 0 && DeviceManager.devices.size() == 0) {
			showGuideView();
		} else {
			hideGuideView();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsTracker.onPause(this);
		VoiceService.stop(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Hiding both views on stop means they do not reappear stale on return, and onResume
		// decides on the guide again.
		hideGuideView();
		hideAddDialog();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		VoiceService.stop(this);
		if (mUpdateThread != null) {
			mUpdateThread.quit();
		}
	}

	/**
	 * Blocks the main thread while checkPhotoRequests holds mMutex, but that method releases the
	 * mutex during each download, so the wait covers only repository reads and writes.
	 */
	private void initUserData() {
		mMutex.acquire();
		DataRepository dataRepository = ServiceLocator.getInstance().getStore();
		dataRepository.loadDevices();
		dataRepository.loadControllers();
		mMutex.release();
	}
	

	private void OpenUserActivity() {
		Intent intent = null;
		if (!UserSession.isLoggedIn()) {// 未登录
			intent = new Intent(this, LoginActivity.class);
		} else {
			intent = new Intent(this, UserInfoActivity.class);
		}
		startActivity(intent);
	}

	/**
	 * Used for both the dialog background and its cancel button, but it acts only on the
	 * cancel_btn id, so taps on the background are swallowed without closing anything.
	 */
	private class CancelClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.cancel_btn) {
				hideAddDialogAnimation();
				hideGuideView();
			}
		}
	};
	
	/**
	 * Shrinks the dialog from full scale to zero in 300 ms; the layout becomes GONE only in
	 * onAnimationEnd.
	 */
	private void hideAddDialogAnimation() {
		ObjectAnimator animX = ObjectAnimator.ofFloat(mDialogLayout, "scaleX",
				1.0f, 0.0f);
		ObjectAnimator animY = ObjectAnimator.ofFloat(mDialogLayout, "scaleY",
				1.0f, 0.0f);
		animSet = new AnimatorSet();
		animSet.play(animX).with(animY);
		animSet.setDuration(300);
		animSet.addListener(this);
		animSet.start();
	}

	public void showGuideView() {

		// Moves the guide text between y offsets -60 and -100 and back every 500 ms with no end
		// until hideGuideView cancels it.
		tGuideAnim = new TranslateAnimation(0, 0, -60, -100);
		tGuideAnim.setDuration(500);
		tGuideAnim.setRepeatCount(TranslateAnimation.INFINITE);
		tGuideAnim.setRepeatMode(TranslateAnimation.REVERSE);
		tGuideAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		
		mMaskView.setVisibility(View.VISIBLE);
		mGuideText.setVisibility(View.VISIBLE);
		mGuideText.startAnimation(tGuideAnim);
	}

	public void hideGuideView() {
		if (tGuideAnim != null) {
			tGuideAnim.cancel();
			tGuideAnim.reset();
		}

		// Views are only hidden when the text is actually on screen.
		if (mGuideText != null && mGuideText.isShown()) {
			mGuideText.clearAnimation();
			mGuideText.setVisibility(View.GONE);
			mMaskView.setVisibility(View.GONE);
		}
	}


	@Override
	public void onAnimationCancel(Animator arg0) {
	}

	@Override
	public void onAnimationEnd(Animator arg0) {
		// Compared by identity so that only the closing set hides the dialog.
		if(animSet==arg0){
			hideAddDialog();
		}
	}

	@Override
	public void onAnimationRepeat(Animator arg0) {
	}

	@Override
	public void onAnimationStart(Animator arg0) {
	}
	
	private void hideAddDialog(){
		mDialogLayout.setVisibility(View.GONE);
	}

	public void showAddDialog(String roomName) {
		// The room name is stored globally before the chosen fragment is placed in the container.
		DeviceManager.currentRoomName = roomName;
		// The add button (no device asked for) offers a device or a scene; a scene's prompt for a
		// missing device goes straight to the device choice.
		replaceFragmentToContainer(R.id.container_layout,
				roomName == null ? new ChooseDeviceActivityFragment() : new ChooseDeviceFragment());
		CancelClickListener cancelListener = new CancelClickListener();
		mDialogLayout.setOnClickListener(cancelListener);
		mDialogLayout.findViewById(R.id.cancel_btn).setOnClickListener(cancelListener);
		mDialogLayout.setVisibility(View.VISIBLE);
		// The dialog opens by growing from 30% to full scale in 300 ms; these animators have no
		// listener.
		ObjectAnimator.ofFloat(mDialogLayout, "scaleX", 0.3f, 1).setDuration(300).start();
		ObjectAnimator.ofFloat(mDialogLayout, "scaleY", 0.3f, 1).setDuration(300).start();
	}
	
	@Override
	public void onBackPressed() {
		// An open dialog is closed at once, with no animation, and the exit count is left as it
		// was.
		if (mDialogLayout != null && mDialogLayout.isShown()) {
			mDialogLayout.setVisibility(View.GONE);
		} else {
			long time = System.currentTimeMillis();
			// Example: a press at 10000 ms shows the toast; a press at 12000 ms (2000 < 2500)
			// exits, while one at 13000 ms shows the toast again and starts a new window.
			if(time - lastBackClickTime < 2500) {
				super.onBackPressed();				
			} else {
			    Toast toast = Toast.makeText(getApplicationContext(), 
					getApplication().getString(R.string.exit_toast),
					Toast.LENGTH_SHORT);
			    toast.setDuration(Toast.LENGTH_SHORT);
			    toast.show();
			    lastBackClickTime = time;
			}
		}
	}

	/**
	 * 百度更新检查
	 */
	public void checkBaiduVersionUpdate() {
		try {
			// Reads the channel string from the application metadata and lowercases it with
			// DeviceManager.locale.
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Object channelId = info.metaData.get("UMENG_CHANNEL");
			String channel = null;
			if(channelId != null) {
				channel = channelId.toString();
			}
			if(channel != null) {
				channel = channel.toLowerCase(DeviceManager.locale);
			}
			if(channel != null) {
				// Runs on the main thread; checkVersionUpdate skips the channels containing
				// "baidu" or "91", so each channel is handled by a single checker.
				if(channel.contains("baidu") || channel.contains("91")) {
					UpdateHelper.checkUpdate(DeviceManager.appContext, false);
				}
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 按渠道检查更新
	 */
	public void checkVersionUpdate() {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Object channelId = info.metaData.get("UMENG_CHANNEL");
			String channel = null;
			if(channelId != null) {
				channel = channelId.toString();
			}
			// With no channel metadata, UpdateDialogs is used; a channel containing "360" uses
			// AppUpdater, and any other channel not matched above uses UpdateDialogs.
			if(channel == null) {
				UpdateDialogs.checkUpdate(DeviceManager.appContext, false);
			} else {
				channel = channel.toLowerCase(DeviceManager.locale);
				if(channel.contains("360")) {
					AppUpdater.checkUpdate(DeviceManager.appContext, false);
				} else if(!channel.contains("baidu") && !channel.contains("91")) {
					UpdateDialogs.checkUpdate(DeviceManager.appContext, false);		
				}	
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 拍摄识别请求
	 */
	public void checkPhotoRequests() {
		ServerApi serverApi = new ServerApi();
		
		// The lock is held while reading and changing the repository, and released during each
		// download, so initUserData on the main thread does not wait for the network.
		mScanMutex.acquire();
		mMutex.acquire();
		DataRepository dataRepository = ServiceLocator.getInstance().getStore();
		// Only entries without an owner are sent to the server; entries that already have an owner
		// are passed over with no network call.
		List<Device> devicesWithNoPrograms = dataRepository.getPhotoRequestsFiltered(false);
		int orignalCount = 0;
		for (int i = 0; i < devicesWithNoPrograms.size(); i++) {
			Device d = devicesWithNoPrograms.get(i);
			if (d.getOwner() == null) {
				mMutex.release();
				RecognitionResult result = serverApi.downloadPictures(d);
				mMutex.acquire();
				if (result != null) {
					// A result named "deleted" removes the request, and a matched program sets the
					// owner and is counted. A null result, or one with neither, leaves the entry
					// for a later scan.
					if (result.getName() != null && result.getName().equals("deleted")) {
						dataRepository.removePhotoRequest(d);
					} else if (result.getMatchedProgram() != null) {
						d.setOwner(result.getMatchedProgram());
						dataRepository.updatePhotoRequest(d);
						orignalCount++;
					}
				}
			}
		}
		mMutex.release();
		mScanMutex.release();
		
		// Opens one success screen however many entries matched; for example, 3 matches start it
		// once. The start is made from the background thread with appContext.
		if (orignalCount > 0) {
			startActivity(new Intent(DeviceManager.appContext, PhotoRequestSuccessActivity.class));
		}
	}

}
