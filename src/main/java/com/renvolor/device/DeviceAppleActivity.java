/*
 * Shows the remote screen that createDeviceIntent opens for NETBOX devices of brand APPLE.
 * initValue sends the clicks of ten buttons to onClick. Seven of them send a fixed key name
 * through the base sendKey; the others open settings, the device list popup or close the screen.
 * Analytics page tracking is added after the base onResume and onPause.
 */
package com.renvolor.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.util.AnalyticsTracker;

@SuppressLint("NewApi")
public class DeviceAppleActivity extends BaseDeviceActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

	private RelativeLayout okLayout;
	
	@Override
	public int contentView() {
		return R.layout.device_apple;
	}
	@Override
	public void findViewsById() {
		okLayout = (RelativeLayout) findViewById(R.id.apple_ok_layout);
		// Sets the hint view that the base onStart blinks after a week with no volume key.
		hintView = (TextView) findViewById(R.id.bottom);
	}
	@SuppressLint("NewApi")
	@Override
	public void initListener() {
		super.initListener();
		// Runs after the base setup, so remote and device already exist when the class name is
		// sent through CommandSender.
		CommandSender.getInstance().sendCommand(this.getClass().getName());
		showOkLayout();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("DeviceApple");
		AnalyticsTracker.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("DeviceApple");
		AnalyticsTracker.onPause(this);
	}
	
	@Override
	public void initValue() {
		findViewById(R.id.apple_title).setOnClickListener(this);
		findViewById(R.id.apple_menu).setOnClickListener(this);
		findViewById(R.id.apple_start_pause).setOnClickListener(this);
		findViewById(R.id.apple_up).setOnClickListener(this);
		findViewById(R.id.apple_down).setOnClickListener(this);
		findViewById(R.id.apple_left).setOnClickListener(this);
		findViewById(R.id.apple_right).setOnClickListener(this);
		findViewById(R.id.apple_ok).setOnClickListener(this);
		findViewById(R.id.apple_more_btn).setOnClickListener(this);
		findViewById(R.id.apple_back_btn).setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Opens the same settings screen as the base menu item, passing this device's id.
			case R.id.apple_more_btn:{
				Intent intent = new Intent(this, DeviceSettingsActivity.class);
				intent.putExtra("device_id", device.getId());
				startActivity(intent);
				break;
			}
			case R.id.apple_menu:{
				sendKey("MENU");
				break;
			}
			case R.id.apple_start_pause:{
				sendKey("START");
				break;
			}	
			case R.id.apple_ok:{
				sendKey("OK");
				break;
			}	
			case R.id.apple_up:{
				sendKey("UP");
				break;
			}
			case R.id.apple_down:{
				sendKey("DOWN");
				break;
			}
			case R.id.apple_left:{
				sendKey("LEFT");
				break;
			}
			case R.id.apple_right:{
				sendKey("RIGHT");
				break;
			}	
			case R.id.apple_back_btn:{
				finish();
				break;
			}
			// The title opens the base class's device list popup under itself; picking an entry
			// closes this screen.
			case R.id.apple_title:
				showWindow(v);
				break;
		}
		
	}
	

	private void showOkLayout(){
		okLayout.setVisibility(View.VISIBLE);
	}	
}
