// Stand-in for the Baidu auto-update SDK (not served): an update check answers with what the start
// or a test handed in through setUpdateAnswer (no update until then); downloads fetch the
// offered package's URL into the cache folder, and installs hand the file to the package installer.
// Callbacks arrive on the main thread.
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BDAutoUpdateSDK {

	private static AppUpdateInfo answerInfo;
	private static AppUpdateInfoForInstall answerInfoForInstall;

	/** The answer the next checks give; both null means no update. */
	public static void setUpdateAnswer(AppUpdateInfo info, AppUpdateInfoForInstall infoForInstall) {
		answerInfo = info;
		answerInfoForInstall = infoForInstall;
	}

	/**
	 * The context is ignored here; the real SDK uses the app's details to ask Baidu's update
	 * service, while this stub answers only with what setUpdateAnswer stored.
	 */
	public static void cpUpdateCheck(Context context, final CPCheckUpdateCallback callback) {
		final AppUpdateInfo info = answerInfo;
		final AppUpdateInfoForInstall infoForInstall = answerInfoForInstall;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCheckUpdateCallback(info, infoForInstall);
			}
		});
	}

	public static void cpUpdateDownload(final Context context, final AppUpdateInfo info,
			final CPUpdateDownloadCallback callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				File dir = new File(context.getCacheDir(), "bdupdate");
				final File target = new File(dir, "update_" + info.getAppVersionName() + ".apk");
				File part = new File(target.getPath() + ".part");
				main.post(new Runnable() {
					@Override
					public void run() {
						callback.onStart();
					}
				});
				try {
					dir.mkdirs();
					HttpURLConnection connection = (HttpURLConnection) new URL(info.getAppUrl()).openConnection();
					final long size = connection.getContentLength();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(part);
					byte[] buffer = new byte[8192];
					long received = 0;
					int lastPercent = -1;
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						received += n;
						final int percent = size > 0 ? (int) (received * 100 / size) : 0;
						if (percent != lastPercent) {
							lastPercent = percent;
							final long soFar = received;
							main.post(new Runnable() {
								@Override
								public void run() {
									callback.onPercent(percent, soFar, size);
								}
							});
						}
					}
					out.close();
					in.close();
					connection.disconnect();
					if (!part.renameTo(target)) {
						throw new java.io.IOException("cannot move " + part + " to " + target);
					}
					main.post(new Runnable() {
						@Override
						public void run() {
							callback.onStop();
							callback.onDownloadComplete(target.getAbsolutePath());
						}
					});
				} catch (final Exception e) {
					part.delete();
					main.post(new Runnable() {
						@Override
						public void run() {
							callback.onFail(e, String.valueOf(e.getMessage()));
						}
					});
				}
			}
		}, "BDAutoUpdateDownload").start();
	}

	public static void cpUpdateInstall(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
