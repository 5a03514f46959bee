// Stand-in for the Kookong IR SDK's entry point (not served): keeps the application context, the
// app key read from the manifest and the debug flag. The AC manager works locally, so nothing
// here is needed for it.
package com.hzy.tvmao;

import android.content.Context;

public class KookongSDK {
	private static Context appContext;
	private static String appKey;
	private static boolean debugMode;

	/** Returns false without an app key. */
	public static boolean init(Context context, String key) {
		appContext = context == null ? null : context.getApplicationContext();
		appKey = key;
		return key != null && !key.isEmpty();
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}
}
