/*
 * Base class for activities that builds each screen through four subclass hooks and keeps the
 * screen orientation in step with the device. onCreate calls contentView, findViewsById, initValue
 * and initListener in that order, then listens for accelerometer events until onDestroy. Sensor
 * events may request portrait or reverse portrait and record the choice in
 * DeviceManager.currentIndex, which onCreate reapplies when isHeadsetOn() reports true. Launch
 * helpers tag intents with the caller's class name, which the started activity can check with
 * isFromActivity.
 */
package com.renvolor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.and.lib.aquery.AndQuery;

public abstract class BaseActivity extends Activity implements
		SensorEventListener {
	public AndQuery query;
	private SensorManager sensorManager;
	private Sensor sensor;
	/**
	 * Whether reverse portrait is currently requested; kept per instance, so a new activity starts
	 * at false even if currentIndex holds reverse portrait.
	 */
	private boolean upsideDown = false;;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.query = new AndQuery(this);
		// The layout must be set before findViewsById runs, or its lookups find no views.
		setContentView(contentView());
		findViewsById();
		initValue();
		initListener();
		// Registered here and removed only in onDestroy, so events keep arriving while the
		// activity is paused.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, sensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		if (DeviceManager.currentIrDevice.isHeadsetOn()) {
			setRequestedOrientation(DeviceManager.currentIndex);
		}
	}

	public abstract int contentView();

	public abstract void findViewsById();

	public abstract void initValue();

	public abstract void initListener();

	public Application app() {
		return getApplication();
	}

	public TextView findTextView(int resId) {
		return (TextView) this.findViewById(resId);
	}

	public EditText findEditText(int resId) {
		return (EditText) this.findViewById(resId);
	}

	public Button findButton(int resId) {
		return (Button) this.findViewById(resId);
	}

	public ImageView findImageView(int resId) {
		return (ImageView) this.findViewById(resId);
	}

	public ListView findListView(int resId) {
		return (ListView) this.findViewById(resId);
	}

	public void openActivity(Class<?> pClass) {
		Intent intent = new Intent(this, pClass);
		intent.putExtra("fromActivity", this.getClass().getName());
		startActivity(intent);
	}

	public void openActivityForResult(Class<?> pClass, int RequestCode) {
		Intent intent = new Intent(this, pClass);
		intent.putExtra("fromActivity", this.getClass().getName());
		startActivityForResult(intent, RequestCode);
	}

	/**
	 * Returns false when the extra is absent, for example when the intent came from createIntent
	 * instead of openActivity.
	 */
	public boolean isFromActivity(Class<?> pClass) {
		if (!getIntent().hasExtra("fromActivity"))
			return false;
		return (pClass.getName().equals(getIntent().getStringExtra(
				"fromActivity")));
	}

	public Intent createIntent(Class<?> pClass) {
		return new Intent(this, pClass);
	}

	public Activity getActivity() {
		return this;
	}

	public void hideKeyboard() {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus() is null when no view has focus; that exception, like any other
			// here, is swallowed and the keyboard is left as it is.
			inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus()
					.getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	public void setFullScreen() {
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public Message createMessage(int what, Object obj) {
		Message message = new Message();
		message.what = what;
		message.obj = obj;
		return message;
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		sensorManager.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int acc) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor == null) {
			return;
		}
		String model = DeviceManager.currentIrDevice.getAudioJackPos();
		// Only a null, empty or "Bottom" jack position (any case) is handled; any other value
		// leaves the orientation untouched.
		if (model == null || model.isEmpty()
				|| model.equalsIgnoreCase("Bottom")) {
			if (!DeviceManager.currentIrDevice.isHeadsetOn()) {
				DeviceManager.currentIndex = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

					// Flip to reverse portrait when the device is turned upside down
					int angle = getAngle((int) event.values[1],
							(int) event.values[2]);

					// Flipping below -30 degrees and back only above 30 leaves a band where
					// nothing changes, so small tilts near the boundary do not toggle the
					// orientation back and forth.
					if (!upsideDown && angle < -30) {
						DeviceManager.currentIndex = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						upsideDown = true;
						int flag = Settings.System.getInt(
								getContentResolver(),
								Settings.System.ACCELEROMETER_ROTATION, 0);
						if (flag == 0) {
						}
					} else if (upsideDown && angle > 30) {
						DeviceManager.currentIndex = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						upsideDown = false;
					}
				}
			}
		}
	}

	/**
	 * Angle of the point (x, y) in degrees, from -180 to 180; callers pass truncated y and z
	 * accelerations, e.g. upright (9, 0) gives 90 and upside down (-9, 0) gives -90.
	 */
	private int getAngle(int x, int y) {
		return (int) (Math.atan2(x, y) * 180 / Math.PI);
	}

}
