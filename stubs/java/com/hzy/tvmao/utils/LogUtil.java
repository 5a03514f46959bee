// Stand-in for the Kookong SDK's log helper (not served): writes to android.util.Log.
package com.hzy.tvmao.utils;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "tvmao";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
