/*
 * Intro screen shown before photographing a remote. On first start-up with API level 19 or higher
 * it forwards to GuideActivity and closes. Otherwise it opens TakePhotoActivity at once when
 * DeviceManager.networkReady is false, or waits for a tap on the OK or guide view. The Device and
 * Brand extras are passed on unchanged, and the photo screen opens only when NetworkUtil reports a
 * connection.
 */
package com.renvolor.identify;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.activity.GuideActivity;
import com.renvolor.app.CommandSender;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.util.NetworkUtil;
import com.renvolor.util.PreferenceStore;
import com.renvolor.widget.DialogUtil;

public class TakePhotoDemoActivity extends BaseActivity implements OnClickListener {
	private String device, brand;

	@Override
	public int contentView() {
		return R.layout.dialog_confirm_dialog_fullscreen;
	}

	@Override
	public void findViewsById() {
	}

	@Override
	public void initListener() {
		CommandSender.getInstance().sendCommand(this.getClass().getName());
		setFullScreen();
		Intent intent = getIntent();
		device = intent.getStringExtra("Device");
		brand = intent.getStringExtra("Brand");
		String message = getString(R.string.please_scan_remote);
		((TextView) findViewById(R.id.message)).setText(message);

		PreferenceStore prefs = new PreferenceStore();
		// isFirstStartUp counts as true when unset, and this class only reads it, so the guide
		// redirect repeats until other code stores false.
		if (prefs.getBooleanOrDefault("isFirstStartUp", true) && Build.VERSION.SDK_INT >= 19) {
			Intent intent2 = new Intent(this, GuideActivity.class);
			intent2.putExtra("Device", device);
			intent2.putExtra("Brand", brand);
			startActivity(intent2);
			finish();
		} else {
			if (false == DeviceManager.networkReady)
				goToTakePhoto();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("TakePhotoDemo");
		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("TakePhotoDemo");
		AnalyticsTracker.onPause(this);
	}

	@Override
	public void onRestart() {
		// The same flag closes this screen when it restarts, so coming back from the photo screen
		// leaves it instead of showing it again.
		if (false == DeviceManager.networkReady) {
			finish();
		}
		super.onRestart();
	}

	@Override
	public void initValue() {
		findViewById(R.id.ok_btn).setOnClickListener(this);
		findViewById(R.id.photo_guide).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_btn:
		case R.id.photo_guide:
			goToTakePhoto();
			break;
		default:
			break;
		}
	}

	/**
	 * Without a connection only a confirm dialog appears, and the user stays here to try again.
	 */
	private void goToTakePhoto() {
		// 判断网络连接是否可用
		if (NetworkUtil.isNetworkAvailable()) {
			Intent intent = new Intent(getActivity(), TakePhotoActivity.class);
			intent.putExtra("Device", device);
			intent.putExtra("Brand", brand);
			startActivity(intent);
		} else {
			DialogUtil.showConfirmDialog(getActivity(), getString(R.string.please_connect_network), new OnClickListener() {
				@Override
				public void onClick(View view) {
				}
			});
		}
	}

}
