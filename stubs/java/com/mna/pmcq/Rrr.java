// Stand-in for the com.mna.pmcq SDK (not served; called once from the splash screen, nothing is
// read back): remembers the activity it was started from.
package com.mna.pmcq;

import android.app.Activity;

public class Rrr {

	private static String startedFrom;

	public static void a(Activity activity) {
		startedFrom = activity.getClass().getName();
	}

	/** Class name of the activity that started the SDK, or null. */
	public static String startedFrom() {
		return startedFrom;
	}
}
