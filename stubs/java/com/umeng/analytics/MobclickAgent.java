// Stand-in for the Umeng analytics SDK (not served): records the events and page/session marks it
// is given, in order, instead of sending them.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

	private static final List<String> records = Collections.synchronizedList(new ArrayList<String>());
	private static boolean debugMode;
	private static boolean activityDurationTrack = true;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/** With tracking off, sessions are only marked through onPageStart/onPageEnd. */
	public static void openActivityDurationTrack(boolean track) {
		activityDurationTrack = track;
	}

	public static void onEvent(Context context, String eventId) {
		record("event " + eventId);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> params) {
		record("event " + eventId + " " + params);
	}

	public static void onResume(Context context) {
		record("resume " + (activityDurationTrack ? context.getClass().getName() : "session"));
	}

	public static void onPause(Context context) {
		record("pause " + (activityDurationTrack ? context.getClass().getName() : "session"));
	}

	public static void onPageStart(String page) {
		record("pageStart " + page);
	}

	public static void onPageEnd(String page) {
		record("pageEnd " + page);
	}

	/** Everything recorded so far, oldest first. */
	public static List<String> getRecords() {
		synchronized (records) {
			return new ArrayList<String>(records);
		}
	}

	private static void record(String entry) {
		records.add(entry);
		if (debugMode) {
			android.util.Log.d("MobclickAgent", entry);
		}
	}
}
