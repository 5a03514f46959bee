/*
 * Handles a broadcast whose intent carries a bundle extra named "Bundle" holding a serialized
 * settings holder, IR controller and program. After unpacking all three it sends the power key,
 * unless the bundle's operation type is 1 or 2, which do nothing.
 */
package com.renvolor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renvolor.data.Program;
import com.renvolor.hardware.IrController;

import java.util.HashMap;
import java.util.Map;

public class mAlarmReceiver extends BroadcastReceiver {
	/**
	 * These fields are static, so each accepted broadcast overwrites the values that every
	 * receiver instance sees.
	 */
	private static Program device = new Program();
	private static Map<String, String> settingsMap = new HashMap<String, String>();
	private static ParamsHolder currentSettings;
	private static IrController controller = new IrController();
	@SuppressWarnings("unused")
	private VoiceService voiceService;
	private static final int OP_TYPE_ONE = 1;
	private static final int OP_TYPE_TWO = 2;

	@Override
	public void onReceive(Context _mContext, Intent intent) {
		Bundle bundle = intent.getBundleExtra("Bundle");
		// All three keys must be present; otherwise the broadcast is ignored and the static fields
		// keep their earlier values.
		if (bundle == null || !bundle.containsKey("mController") || !bundle.containsKey("SerializableMap")
				|| !bundle.containsKey("dev")) {
			return;
		}
		currentSettings = (ParamsHolder) bundle.getSerializable("SerializableMap");
		settingsMap = currentSettings.getParams();
		controller = (IrController) bundle.getSerializable("mController");
		device = (Program) bundle.getSerializable("dev");

		if (controller == null || settingsMap == null || device == null) {
			return;
		}
		// Only a missing or other operation type sends the power key
		if (bundle.containsKey("OpType") && bundle.getInt("OpType") == OP_TYPE_ONE) {

		} else if (bundle.containsKey("OpType") && bundle.getInt("OpType") == OP_TYPE_TWO) {

		} else {
			controller.sendPowerKey(_mContext, "POWER");
		}
	}
}
