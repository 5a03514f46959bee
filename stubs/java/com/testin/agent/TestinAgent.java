// Stand-in for the Testin crash-report SDK (not served): keeps the reported exceptions in memory
// and in the log instead of uploading them.
package com.testin.agent;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestinAgent {

	private static final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

	public static void uploadException(Context context, String scene, Throwable error) {
		reports.add(scene + ": " + Log.getStackTraceString(error));
		Log.e("TestinAgent", scene, error);
	}

	/** The reports kept so far ("scene: stack trace"), oldest first. */
	public static List<String> getReports() {
		synchronized (reports) {
			return new ArrayList<String>(reports);
		}
	}
}
