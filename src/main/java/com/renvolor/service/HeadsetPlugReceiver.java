/*
 * Opens HeadsetPlugInActivity or HeadsetPlugOutActivity for each headset plug broadcast, except
 * when the name, address or portName extra equals "pi-headset".
 */
package com.renvolor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvolor.hardware.HeadsetPlugInActivity;
import com.renvolor.hardware.HeadsetPlugOutActivity;

public class HeadsetPlugReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing state extra counts as unplugged.
		int state = 0;
		String name = null;
		String address = null;
		String pName = null;
		if (intent.hasExtra("state")) {
			state = intent.getIntExtra("state", 0);
		}
		if (intent.hasExtra("name")) {
			name = intent.getStringExtra("name");
		}
		if (intent.hasExtra("address")) {
			address = intent.getStringExtra("address");
		}
		if (intent.hasExtra("portName")) {
			pName = intent.getStringExtra("portName");
		}
		if ((name != null && name.equals("pi-headset"))
				|| (address != null && address.equals("pi-headset"))
				|| (pName != null && pName.equals("pi-headset"))) {
			// 过滤掉智能硬件
		} else {
			if (state == 0) {
				// Re-targets the received intent, so its extras reach the activity.
				intent.setClass(context, HeadsetPlugOutActivity.class);
			} else {
				intent.setClass(context, HeadsetPlugInActivity.class);
			}
			// NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP reuses
			// the activity if it is already on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

}
