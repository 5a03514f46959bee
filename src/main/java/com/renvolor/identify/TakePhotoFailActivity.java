/*
 * Failure screen shown after a photo could not be recognised, offering other ways to identify the
 * remote. It reads Device, Brand and an optional ErrMsg from its intent. It forwards Device, Brand
 * and, when positive, PicId1 to the screen the user picks. Cancel sets DeviceManager.loading so
 * that screens checking it on restart close as well.
 */
package com.renvolor.identify;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.TextView;

import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.util.AnalyticsTracker;

/**
 * 拍照失败
 */
public class TakePhotoFailActivity extends BaseActivity implements OnClickListener {
	private String device, brand;

	@Override
	public int contentView() {
		return R.layout.identify_take_photo_fail;
	}

	@Override
	public void findViewsById() {
	}

	@Override
	public void initValue() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.fail_try_again).setOnClickListener(this);
		findViewById(R.id.model_input_btn).setOnClickListener(this);
		findViewById(R.id.key_recognition_btn).setOnClickListener(this);
		findViewById(R.id.fail_cancel).setOnClickListener(this);

		// A long press on back opens model selection, the same target as model_input_btn.
		findViewById(R.id.back_btn).setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Intent intent = new Intent(TakePhotoFailActivity.this, ChooseModelActivity.class);
				intent.putExtra("Device", device);
				intent.putExtra("Brand", brand);
				startActivity(intent);
				/* 消除长按的后续事件 */
				return true;
			}
		});
	}

	@Override
	public void initListener() {
		CommandSender.getInstance().sendCommand(this.getClass().getName());
		Intent intent = getIntent();
		// Device and Brand stay null when their extras are absent, and goToStepIdentify calls
		// device.equals, so it needs Device set.
		if (intent.hasExtra("Device"))
			device = intent.getStringExtra("Device");
		if (intent.hasExtra("Brand"))
			brand = intent.getStringExtra("Brand");
		// ErrMsg replaces the layout's status text only when it is present and not empty.
		if (intent.hasExtra("ErrMsg")) {
			String message = intent.getStringExtra("ErrMsg");
			if (null != message && !message.isEmpty())
				((TextView) findViewById(R.id.fail_status)).setText(message);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("TakePhotoFail");
		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("TakePhotoFail");
		AnalyticsTracker.onPause(this);
	}

	@Override
	public void onRestart() {
		if (true == DeviceManager.loading)
			finish();
		super.onRestart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		// Try again only closes this screen, returning to whatever screen lies beneath it in the
		// back stack.
		case R.id.fail_try_again:
			finish();
			break;
		case R.id.model_input_btn:
			Intent intent = new Intent(this, ChooseModelActivity.class);
			intent.putExtra("Device", device);
			intent.putExtra("Brand", brand);
			startActivity(intent);
			break;
		case R.id.key_recognition_btn:
			goToStepIdentify();
			break;
		case R.id.fail_cancel:
			// With this flag set, StepIdentifyActivity and other screens that check it in
			// onRestart finish when they come back to the front.
			DeviceManager.loading = true;
			finish();
			break;
		default:
			break;
		}
	}

	private void goToStepIdentify() {
		Long picId = getIntent().getLongExtra("PicId1", 0L);
		Intent intent;
		// AC and AC2 go to the air-conditioner step screen, and every other type goes to
		// StepIdentifyActivity. PicId1 defaults to 0 and is forwarded only when it is positive.
		if (device.equals("AC") || device.equals("AC2")) {
			intent = new Intent(this, StepIdentifyACActivity.class);
		} else {
			intent = new Intent(this, StepIdentifyActivity.class);
		}
		intent.putExtra("Device", device);
		intent.putExtra("Brand", brand);
		if (picId > 0L)
			intent.putExtra("PicId1", picId);
		startActivity(intent);
	}
}
