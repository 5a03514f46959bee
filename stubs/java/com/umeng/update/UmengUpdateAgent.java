// Stand-in for the Umeng update SDK (not served): an update check answers with what the start or a
// test handed in through setUpdateAnswer (no update until then); downloads fetch the answer's
// path into the cache folder, and installs hand the file to the package installer.
package com.umeng.update;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UmengUpdateAgent {

	private static boolean updateOnlyWifi = true;
	private static UmengUpdateListener updateListener;
	private static int answerStatus = 1;
	private static UpdateResponse answer;

	/** The answer the next checks give: status as in UmengUpdateListener, and the offered update. */
	public static void setUpdateAnswer(int status, UpdateResponse response) {
		answerStatus = status;
		answer = response;
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	/** The stand-in has no popup of its own, so either way the listener gets the result. */
	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	/** Checks for an update; the listener gets the result on the main thread. */
	public static void update(Context context) {
		final int status;
		final UpdateResponse response;
		if (updateOnlyWifi && !onWifi(context)) {
			status = 2;
			response = null;
		} else {
			status = answerStatus;
			response = (status == 0) ? answer : null;
		}
		final UmengUpdateListener listener = updateListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onUpdateReturned(status, response);
			}
		});
	}

	/** The package of this answer when its download has finished, else null. */
	public static File downloadedFile(Context context, UpdateResponse response) {
		File file = packageFile(context, response);
		return file.isFile() ? file : null;
	}

	public static void startDownload(final Context context, final UpdateResponse response) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File target = packageFile(context, response);
				File part = new File(target.getPath() + ".part");
				try {
					target.getParentFile().mkdirs();
					HttpURLConnection connection = (HttpURLConnection) new URL(response.path).openConnection();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(part);
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
					out.close();
					in.close();
					connection.disconnect();
					if (part.renameTo(target)) {
						startInstall(context, target);
					}
				} catch (Exception e) {
					part.delete();
					Log.w("UmengUpdateAgent", "download failed: " + response.path, e);
				}
			}
		}, "UmengUpdateDownload").start();
	}

	public static void startInstall(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static File packageFile(Context context, UpdateResponse response) {
		return new File(new File(context.getCacheDir(), "umeng_update"), "update_" + response.version + ".apk");
	}

	private static boolean onWifi(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
