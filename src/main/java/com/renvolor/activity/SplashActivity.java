/*
 * Splash screen that, when DeviceManager.showSplash is set, runs one-time startup work on
 * StartupThread. It moves on to MainFragmentActivity once at least 1000 ms have passed and that
 * thread has cleared DeviceManager.startupInProgress; otherwise it goes straight to the main
 * screen. NextActivityHandler checks the flag again every 400 ms after the first delay. onPause
 * drops the pending message and onResume posts it again. Before any of this, initValue moves over
 * a "compatible" flag and sets a first-launch "promptHeadset" default.
 */
package com.renvolor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.igexin.sdk.PushManager;
import com.mna.pmcq.Rrr;
import com.umeng.analytics.MobclickAgent;
import com.renvolor.BaseFragmentActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.RemoteApp;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.service.HeadSetListenerService;
import com.renvolor.user.UserSession;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.util.PreferenceStore;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseFragmentActivity implements OnClickListener{

	private SplashActivity mSplashActivity = null;

	private PreferenceStore mUserSharedPreferences = new PreferenceStore();


	private static final int GO_TO_NEXT_ACTIVITY=1;

	/**
	 * Holds the activity only weakly, so a pending delayed message does not keep a finished splash
	 * screen alive.
	 */
	protected NextActivityHandler mHandler = new NextActivityHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Rrr.a(this);
		MobclickAgent.setDebugMode(false);
		MobclickAgent.openActivityDurationTrack(false); 
	}
	
	@Override
	public int contentView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		return R.layout.activity_splash;
	}

	@Override
	public void findViewsById() {
	}

	@Override
	public void initValue() {
		// A true flag sets "Compatible" to 1 in the RemoteApp preferences and is then cleared, so
		// this runs once.
		if (mUserSharedPreferences.getBooleanOrDefault("compatible", false)) {
			RemoteApp.getPreferences().putInt2("Compatible", 1);
			mUserSharedPreferences.putBoolean2("compatible", false);
			mUserSharedPreferences.putBoolean2("compatible", false);
		}
		
		// -1 means the value was never set; it becomes 0 when the device has an IR emitter and 1
		// otherwise, and later launches keep it.
		if (mUserSharedPreferences.getInt("promptHeadset", -1) == -1) {
			
			int promptValue = DeviceManager.currentIrDevice.hasIrEmitter() ? 0 : 1;
			
			mUserSharedPreferences.putInt2("promptHeadset", promptValue);
		}
		
		if(DeviceManager.showSplash) {
			// A non-null value tells onResume that startup began, so it may post the message
			// again.
			mSplashActivity=this;
			
			// Cleared by StartupThread when its work is done; the handler waits for that.
			DeviceManager.startupInProgress = true;
			(new StartupThread()).start();
	
			mHandler.sendEmptyMessageDelayed(GO_TO_NEXT_ACTIVITY, 1000);
			
		} else {
			startActivity(new Intent(SplashActivity.this,MainFragmentActivity.class));
			finish();
		}
	}
	
	private class StartupThread extends Thread {
		public void run() {
			// The looper lets code on this thread create handlers, and Looper.loop at the end
			// blocks so the thread stays alive.
			Looper.prepare();
			
			if (DeviceManager.scanEnabled) {
				DeviceManager.locationHelper.init(getApplicationContext());
				DeviceManager.locationHelper.startLocation();
			}
			
			Intent service = new Intent(mSplashActivity, HeadSetListenerService.class);
			service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(service);
			
			PushManager.getInstance().initialize(mSplashActivity);
			
			DeviceManager.currentIrDevice.initKookong(mHandler.getActivity());
			
			if (!UserSession.isLoggedIn()) {
				UserSession.autoLogin();
			}
			
			// A daemon timer fires at once and then every 120000 ms (2 * 60 * 1000), sending a
			// keep-alive only while logged in; it outlives this activity.
			new Timer(true).schedule(new TimerTask() {
				@Override
				public void run() {
					if (UserSession.isLoggedIn())
						(new ServerApi()).keepAlive();
				}
			}, 0, 2 * 60 * 1000);
			
			DeviceManager.startupInProgress = false;
			
			Looper.loop();
		}
	}
	
	static class NextActivityHandler extends Handler {
		private final WeakReference<SplashActivity> activityRef;
		NextActivityHandler(SplashActivity activity) {
			activityRef = new WeakReference<SplashActivity>(activity);
		}
		SplashActivity getActivity() {
			return activityRef.get();
		}
		
		@Override
		public void handleMessage(Message msg) {
			SplashActivity activity =activityRef.get();
			// Messages that arrive after the activity is gone or finishing are ignored.
			if (activity == null || activity.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case GO_TO_NEXT_ACTIVITY://splash时长到;startup结束
				// Example: if startup takes 1.7 s, the checks at 1.0 s and 1.4 s find the flag
				// set, and the check at 1.8 s moves on.
				if(!DeviceManager.startupInProgress) {
					DeviceManager.showSplash=false;
					activity.startActivity(new Intent(activity, MainFragmentActivity.class));
					activity.finish();
				}else {
					this.sendEmptyMessageDelayed(GO_TO_NEXT_ACTIVITY, 400);
				}
				break;
			}
		}
	}
	
	@Override
	public void initListener() {
	}
		
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onResume(this);
		// The hasMessages check keeps a second chain of polling messages from starting.
		if (mSplashActivity != null && DeviceManager.showSplash && !mHandler.hasMessages(GO_TO_NEXT_ACTIVITY)) {
			mHandler.sendEmptyMessageDelayed(GO_TO_NEXT_ACTIVITY, 1000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPause(this);
		// Navigation is held while paused; onResume restarts it with a fresh 1000 ms wait.
		mHandler.removeMessages(GO_TO_NEXT_ACTIVITY);
	}
	
}
