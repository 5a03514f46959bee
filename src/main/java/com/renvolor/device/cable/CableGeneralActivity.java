/*
 * Cable remote screen whose mute, power and tv buttons each send one of two key names, picked by
 * whether the pager is on its first page. Pager and key-map setup run only when remote reports it
 * is configured; otherwise only a toast is shown.
 */
package com.renvolor.device.cable;

import android.view.View;
import android.widget.PopupMenu;

import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.device.DeviceCableActivity;
import com.renvolor.layout.ToastHelper;

public class CableGeneralActivity extends DeviceCableActivity implements View.OnClickListener, View.OnTouchListener, PopupMenu.OnMenuItemClickListener {

	@Override
	public void initListener() {
		super.initListener();

		CommandSender.getInstance().sendCommand(getClass().getName());

		if (!remote.isConfigured()) {
			ToastHelper.showToast(getApplicationContext(), getString(R.string.brandchoose_toast_internetconnectionerror));
		} else {
			setupPager();
			setupKeyMap();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.cable_mute:
			if (onFirstPage) {
				sendKey("MUTE");
			} else {
				// When sendKey returns false for RETURN, EXIT is sent instead; on the first page
				// TV falls back to tv/radio the same way.
				if (!sendKey("RETURN")) {
					sendKey("EXIT");
				}
			}
			break;
		case R.id.cable_power:
			if (onFirstPage) {
				sendKeyHeld("POWER");
			} else {
				sendKey("HOME");
			}
			break;
		case R.id.cable_tv:
			if (onFirstPage) {
				if (!sendKey("TV")) {
					sendKey("tv/radio");
				}
			} else {
				sendKey("MENU");
			}
			break;
		}

	}

	@Override
	protected void setupPager() {
		super.setupPager();
	}

	@Override
	protected void setupKeyMap() {
		super.setupKeyMap();

		// Each key that a button sends as its first choice is entered here with value 1; EXIT, TV
		// and tv/radio are not.
		blockedKeys.put("MUTE", 1);
		blockedKeys.put("POWER", 1);
		blockedKeys.put("RETURN", 1);
		blockedKeys.put("HOME", 1);
		blockedKeys.put("MENU", 1);
	}

}
