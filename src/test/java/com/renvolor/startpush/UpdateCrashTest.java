/*
 * Drives the app's start-up update check on different UMENG_CHANNEL values, and its crash log
 * upload, in Robolectric against the shared backend replacement. Each update test plants a canned
 * answer in the 360, Baidu or Umeng update SDK and relaunches the main screen on a channel set in
 * the package meta-data. It then polls the main looper for an update dialog and taps its ok button
 * to see which installer the app opens. The crash test throws uncaught exceptions on worker
 * threads and reads the JSON log they leave in the app's data directory. It then reruns
 * Application.onCreate against an unreachable and then a reachable backend to follow the upload,
 * the log's deletion and the wait before the next upload. setUp fetches the backend and the
 * installed version name and resets the SDK answers before each test.
 */
package com.renvolor.startpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;

import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.AppUpdateInfoForInstall;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.qihoo.appstore.updatelib.AppInfo;
import com.qihoo.appstore.updatelib.UpdateManager;
import com.renvolor.R;
import com.renvolor.activity.MainFragmentActivity;
import com.renvolor.data.remote.HttpRequestTask;
import com.renvolor.testutil.TestBackend;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.ReplacementServer;
import backend.Store;

/** The update check of each channel, and crash logs sent on the next start. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCrashTest {
	/**
	 * The crash test counts requests to this path, and to the same path under /offline once the
	 * base address has "offline" appended.
	 */
	private static final String CRASH_PATH = "/intf/getErrorLog";
	private ReplacementServer server;
	private Store store;
	private Application app;
	/**
	 * Read from the package manager in setUp; newer() parses it as a decimal number.
	 */
	private String installed;

	@Before
	public void setUp() throws Exception {
		// TestBackend starts one server per JVM, so every test shares one store whose counts keep
		// growing; the crash test therefore compares counts taken before and after a step, never
		// absolute values.
		server = TestBackend.get();
		store = server.store();
		app = RuntimeEnvironment.getApplication();
		installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		// Resets the canned answer of each of the three update SDKs, so an answer planted by one
		// test does not reach the next test's launch.
		UpdateManager.setUpdateAnswer(null);
		BDAutoUpdateSDK.setUpdateAnswer(null, null);
		UmengUpdateAgent.setUpdateAnswer(1, null);
	}

	/** Launches the app built for the given UMENG_CHANNEL (null: none). */
	private MainFragmentActivity launchOnChannel(String channel) throws Exception {
		// Robolectric's mutable package info lets the test change the manifest meta-data the app
		// reads when it launches.
		Bundle metaData = shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		if (channel == null) {
			metaData.remove("UMENG_CHANNEL");
		} else {
			metaData.putString("UMENG_CHANNEL", channel);
		}
		return MainScreenTest.launch();
	}

	/** The update dialog the check shows, waiting for it up to the given time. */
	private static Dialog awaitDialog(long millis) throws InterruptedException {
		// Deadline in nanoseconds: a wait of 600 ms ends 600,000,000 ns from now.
		long end = System.nanoTime() + millis * 1000000L;
		Dialog dialog;
		// Loops until a dialog exists and is showing. Idling the main looper runs posted work, and
		// the sleep lets background checks finish. A dialog that was created and then dismissed
		// counts as none.
		while (((dialog = ShadowDialog.getLatestDialog()) == null || !dialog.isShowing()) && System.nanoTime() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// Null when nothing was showing at the deadline; callers use 600 ms to expect no dialog
		// and a longer wait when one must appear.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** A version above the installed one. */
	private String newer() {
		// Needs installed to be a plain decimal such as "1.0", which gives "1.1".
		return String.valueOf(Double.parseDouble(installed) + 0.1);
	}

	/** Taps the dialog's ok button and returns the installer the app then opens. */
	private Intent install(Dialog dialog, Activity main) throws Exception {
		// After the tap, waits up to 5 s for the main screen to start an activity. That activity
		// must be an ACTION_VIEW of the APK MIME type, and callers read the package path from its
		// data URI.
		dialog.findViewById(R.id.ok_btn).performClick();
		Intent installer = MainScreenTest.awaitStarted(main, 5000);
		assertNotNull("no installer opened", installer);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		return installer;
	}

	@Test
	public void channel360AsksTheAppStore() throws Exception {
		// The store holds the installed version: no update.
		UpdateManager.setUpdateAnswer(new AppInfo(false, installed, "", null));
		// With the store reporting the installed version, no dialog shows within 600 ms; finish()
		// closes this screen before the second launch.
		launchOnChannel("360").finish();
		assertNull(awaitDialog(600));

		// This answer reports a higher version with a download URL on the backend's share/app
		// path.
		UpdateManager.setUpdateAnswer(new AppInfo(true, newer(), "修复", server.baseUrl() + "share/app"));
		MainFragmentActivity main = launchOnChannel("360");
		Dialog dialog = awaitDialog(5000);
		assertNotNull("no update dialog", dialog);
		assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().contains(newer()));
		// The installer's path must name an existing file, so the package was downloaded from that
		// URL before the installer opened.
		File apk = new File(install(dialog, main).getData().getPath());
		assertTrue(apk.isFile());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void baiduChannelComparesVersionsItself() throws Exception {
		// Baidu answers with the installed version while 360 and Umeng both offer a newer one, so
		// the absence of a dialog shows that the Baidu answer decided.
		BDAutoUpdateSDK.setUpdateAnswer(new AppUpdateInfo(installed, server.baseUrl() + "share/app"), null);
		// Only the Baidu check runs on this channel.
		UpdateManager.setUpdateAnswer(new AppInfo(true, newer(), "", null));
		UmengUpdateAgent.setUpdateAnswer(0, new UpdateResponse(newer(), "", null));
		launchOnChannel("baidu").finish();
		assertNull(awaitDialog(600));

		// A downloaded package of a newer version is installed from where it lies.
		BDAutoUpdateSDK.setUpdateAnswer(null, new AppUpdateInfoForInstall(newer(), "/sdcard/update.apk"));
		// The 360 and Umeng answers are still set here, but the installer path must equal the one
		// from Baidu's install info, so the dialog on channel "91" came from the Baidu check.
		MainFragmentActivity main = launchOnChannel("91");
		Dialog dialog = awaitDialog(2000);
		assertNotNull("no update dialog", dialog);
		assertEquals("/sdcard/update.apk", install(dialog, main).getData().getPath());

		// Version names compare part by part: 1.10 is newer than 1.9
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
		// With 1.9 installed, reading versions as decimals would make 1.10 older (1.1 < 1.9); the
		// dialog appears only when the parts compare as integers, 10 > 9.
		BDAutoUpdateSDK.setUpdateAnswer(new AppUpdateInfo("1.10", server.baseUrl() + "share/app"), null);
		launchOnChannel("baidu");
		assertNotNull("no update dialog for 1.10", awaitDialog(2000));
	}

	@Test
	public void otherChannelsAskUmeng() throws Exception {
		// Umeng answers with the installed version, so no dialog shows when the meta-data has no
		// channel.
		UmengUpdateAgent.setUpdateAnswer(0, new UpdateResponse(installed, "", server.baseUrl() + "share/app"));
		launchOnChannel(null).finish();
		assertNull(awaitDialog(600));

		UmengUpdateAgent.setUpdateAnswer(0, new UpdateResponse(newer(), "修复", server.baseUrl() + "share/app"));
		// Umeng now offers a newer version on channel "xiaomi"; the dialog must name it, and its
		// installer's file must exist.
		MainFragmentActivity main = launchOnChannel("xiaomi");
		Dialog dialog = awaitDialog(5000);
		assertNotNull("no update dialog", dialog);
		assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().contains(newer()));
		assertTrue(new File(install(dialog, main).getData().getPath()).isFile());
	}

	@Test
	public void crashLogIsSentOnTheNextStartAtMostEvery12Hours() throws Exception {
		// Launches first, so the app's crash handling is in place before any thread crashes.
		MainScreenTest.launch();
		// The log lies next to files/ in the app's data directory.
		File log = new File(app.getFilesDir().getParent(), "UpdateLib/CrashLog/MyCrashLog.newlog");
		crash("first");
		crash("second");
		// Both crashes go into one JSON array in order, so index 1 is the second. Its detail field
		// is Base64 without line breaks and decodes to a trace naming the exception.
		JSONArray reports = new JSONArray(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
		assertEquals(2, reports.length());
		JSONObject report = reports.getJSONObject(1);
		assertEquals("second", report.getString("exception_message"));
		assertEquals(app.getPackageName(), report.getString("AppPkgName"));
		assertTrue(new String(Base64.decode(report.getString("_exception_detail"), Base64.NO_WRAP), StandardCharsets.UTF_8)
				.contains("IllegalStateException: second"));

		// The report address answers nothing useful: the log stays for the next start.
		int before = store.crashReports().size();
		// The base address gets "offline" appended, so the upload reaches a path the backend
		// stores no report for; the finally block restores it for the next onCreate and for later
		// tests.
		String backend = System.getProperty(HttpRequestTask.BACKEND_PROPERTY);
		System.setProperty(HttpRequestTask.BACKEND_PROPERTY, backend + "offline");
		// Count taken before the start, so awaitRequest can see that a new request arrived.
		int offline = store.requestCount("/offline" + CRASH_PATH, null);
		try {
			// Reruns the start-up work, upload included, in the same application object.
			app.onCreate();
			awaitRequest("/offline" + CRASH_PATH, offline);
		} finally {
			System.setProperty(HttpRequestTask.BACKEND_PROPERTY, backend);
		}
		// A failed upload leaves the log in place.
		assertTrue(log.isFile());

		app.onCreate();
		// Waits up to 5 s for both the log's deletion and one more stored report; the report's
		// body must carry the second crash's message.
		long end = System.nanoTime() + 5000000000L;
		while ((log.exists() || store.crashReports().size() == before) && System.nanoTime() < end) {
			Thread.sleep(20);
		}
		assertEquals(before + 1, store.crashReports().size());
		assertTrue(store.crashReports().get(before).get("body").contains("second"));
		assertFalse(log.exists());

		// Sent just now: a new crash waits.
		while (app.getSharedPreferences("key_crash_last_report", 0).getLong("crash_last_report", 0) == 0
				&& System.nanoTime() < end) {
			Thread.sleep(20);
		}
		// The loop above waits, within the same deadline, until the upload has stored a non-zero
		// time under crash_last_report. The next onCreate therefore sees a report sent just now,
		// makes no request to the crash path in 300 ms, and leaves the third crash in the log.
		ShadowLooper.idleMainLooper();
		crash("third");
		// Counts raw requests on the real path, not stored reports, so even a failed attempt would
		// show.
		int requests = store.requestCount(CRASH_PATH, null);
		app.onCreate();
		Thread.sleep(300);
		assertEquals(requests, store.requestCount(CRASH_PATH, null));
		assertTrue(log.isFile());
	}

	/** An exception nothing catches, on a thread of the app. */
	private static void crash(final String message) throws InterruptedException {
		// The default uncaught-exception handler runs on the dying thread, so join also waits for
		// the crash to be written to the log.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException(message);
			}
		}, "screen-worker");
		thread.start();
		thread.join();
	}

	/**
	 * Polls up to 5 s for the request count on path to pass before. It then sleeps 100 ms more, so
	 * the app can handle the answer before the caller checks the log.
	 */
	private void awaitRequest(String path, int before) throws InterruptedException {
		long end = System.nanoTime() + 5000000000L;
		while (store.requestCount(path, null) == before && System.nanoTime() < end) {
			Thread.sleep(20);
		}
		assertTrue("no request to " + path, store.requestCount(path, null) > before);
		Thread.sleep(100);
	}
}
