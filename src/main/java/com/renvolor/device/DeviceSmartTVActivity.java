/*
 * Shows a smart-TV remote screen on top of BaseDeviceActivity, which supplies device, handler and
 * the key-sending helpers. initListener turns the device brand into the brand field before
 * setupRemoteImages runs. setupRemoteImages then sets the title to the room and picks the button
 * drawables, giving LeTV devices a different OK background. onClick turns each tapped button into
 * a named key for sendKey or sendKeyHeld. The left and right arrows go through onTouch instead,
 * which posts or removes MSG_LEFT and MSG_RIGHT on the shared handler.
 */
package com.renvolor.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.util.AnalyticsTracker;

@SuppressLint("NewApi")
public class DeviceSmartTVActivity extends BaseDeviceActivity implements
		View.OnClickListener, View.OnTouchListener {

	/**
	 * Null until initListener matches the device brand. Any brand other than the three listed
	 * leaves it null, and setupRemoteImages then keeps the default drawables.
	 */
	private Brand brand;

	@Override
	public int contentView() {
		return R.layout.device_smart_tv;
	}

	@Override
	public void findViewsById() {
		// Only the hint view is stored here; initValue, setupRemoteImages and onTouch look up the
		// remote buttons by id each time they need them.
		hintView = (TextView) findViewById(R.id.bottom);
	}

	@Override
	public void initListener() {
		super.initListener();

		CommandSender.getInstance().sendCommand(getClass().getName());

		// The match ignores case, so "xiaomi" and "Xiaomi" both give kXiaomi. getBrand must not
		// return null, since equalsIgnoreCase is called on its result. This step has to come
		// before setupRemoteImages, which reads brand.
		if (device.getBrand().equalsIgnoreCase("XIAOMI")) {
			brand = Brand.kXiaomi;
		} else if (device.getBrand().equalsIgnoreCase("LETV")) {
			brand = Brand.kLeTV;
		} else if (device.getBrand().equalsIgnoreCase("APPLE")) {
			brand = Brand.kApple;
		}
		setupRemoteImages();
	}

	@Override
	public void onResume() {

		super.onResume();
		AnalyticsTracker.onPageStart("DeviceSmartTv");
		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onPause() {

		super.onPause();
		AnalyticsTracker.onPageEnd("DeviceSmartTv");
		AnalyticsTracker.onPause(this);
	}

	@Override
	public void initValue() {

		findViewById(R.id.smart_tv_back_btn).setOnClickListener(this);
		findViewById(R.id.smart_tv_title).setOnClickListener(this);
		findViewById(R.id.smart_tv_setting_btn).setOnClickListener(this);

		// A long press on the title starts the battery test. Because this returns false, the
		// release still counts as a click, so onClick also runs showWindow for the same press.
		findViewById(R.id.smart_tv_title).setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						startBatteryTest();
						return false;
					}
				});

		findViewById(R.id.smart_tv_power).setOnClickListener(this);
		findViewById(R.id.smart_tv_home).setOnClickListener(this);
		findViewById(R.id.smart_tv_return).setOnClickListener(this);
		findViewById(R.id.smart_tv_menu).setOnClickListener(this);

		findViewById(R.id.smart_tv_up).setOnClickListener(this);
		findViewById(R.id.smart_tv_down).setOnClickListener(this);

		// Left and right get touch listeners rather than click listeners, so their
		// press-and-release handling lives in onTouch.
		findViewById(R.id.smart_tv_left).setOnTouchListener(this);
		findViewById(R.id.smart_tv_right).setOnTouchListener(this);
		findViewById(R.id.smart_tv_ok).setOnClickListener(this);
	}

	public enum Brand {
		kXiaomi, kLeTV, kApple
	}

	@Override
	public void onClick(View v) {

		v.setSoundEffectsEnabled(false);
		switch (v.getId()) {
		case R.id.smart_tv_back_btn:
			finish();
			break;
		case R.id.smart_tv_title:
			showWindow(v);
			break;
		case R.id.smart_tv_setting_btn:
			Intent intent = new Intent(this, DeviceSettingsActivity.class);
			intent.putExtra("device_id", device.getId());
			startActivity(intent);
			break;
		// Power is the only key in this switch sent with sendKeyHeld; every other key goes through
		// sendKey.
		case R.id.smart_tv_power:
			sendKeyHeld("POWER");
			break;

		case R.id.smart_tv_home:
			sendKey("HOME");
			break;

		case R.id.smart_tv_return:
			sendKey("RETURN");
			break;
			
		case R.id.smart_tv_menu:
			sendKey("MENU");
			break;

		case R.id.smart_tv_up:
			sendKey("UP");
			break;

		case R.id.smart_tv_down:
			sendKey("DOWN");
			break;

		case R.id.smart_tv_voldown:
			sendKey("VOL-");
			break;

		case R.id.smart_tv_volup:
			sendKey("VOL+");
			break;

		case R.id.smart_tv_left:
			sendKey("LEFT");
			break;

		case R.id.smart_tv_right:
			sendKey("RIGHT");
			break;

		case R.id.smart_tv_ok:
			sendKey("OK");
			break;

		default:
			break;
		}
	}

	private void setupRemoteImages() {

		((TextView) findViewById(R.id.smart_tv_title)).setText(device.getRoom());
		TextView ok = (TextView) findViewById(R.id.smart_tv_ok);
		ImageView left = (ImageView) findViewById(R.id.smart_tv_left);
		ImageView right = (ImageView) findViewById(R.id.smart_tv_right);
		ImageView up = (ImageView) findViewById(R.id.smart_tv_up);
		ImageView down = (ImageView) findViewById(R.id.smart_tv_down);

		// Every arrow and the OK button get their default drawables first, so the LeTV branch
		// below only swaps the OK background over them.
		ok.setBackgroundResource(R.drawable.selector_ok);
		left.setImageResource(R.drawable.selector_tv_point);
		right.setImageResource(R.drawable.selector_tv_point);
		up.setImageResource(R.drawable.selector_tv_point);
		down.setImageResource(R.drawable.selector_tv_point);

		if (brand == Brand.kLeTV) {
			ok.setBackgroundResource(R.drawable.selector_letv_play);
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {

		// Left and right work through touch rather than click. A press posts MSG_LEFT or MSG_RIGHT, and a
		// release cancels both messages.
		ImageView imgTest1 = (ImageView) findViewById(R.id.smart_tv_left);
		ImageView imgTest2 = (ImageView) findViewById(R.id.smart_tv_right);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Returning true on ACTION_DOWN consumes the gesture, so the later ACTION_UP for this
			// view is delivered here and can cancel the posted message.
			if (imgTest1 == v) {
				imgTest1.setPressed(true);
				imgTest1.setActivated(true);
				handler.sendEmptyMessage(MSG_LEFT);
				return true;
			} else if (imgTest2 == v) {
				imgTest2.setPressed(true);
				imgTest2.setActivated(true);
				handler.sendEmptyMessage(MSG_RIGHT);
				return true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// The up branch does not check v, so it clears both pending messages and both arrows
			// at once, and then falls through to return false.
			handler.removeMessages(MSG_LEFT);
			handler.removeMessages(MSG_RIGHT);
			imgTest1.setPressed(false);
			imgTest2.setPressed(false);
			imgTest1.setActivated(false);
			imgTest2.setActivated(false);
		}
		return false;
	}
}
