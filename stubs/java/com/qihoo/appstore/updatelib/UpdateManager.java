// Stand-in for the 360 app-store update library (not served; shrunk names as the app calls them):
// a check answers with what the start or a test handed in through setUpdateAnswer (no update until
// then); a download fetches the answer's URL into the cache folder, reports progress, and hands
// the file to the package installer. Results arrive on the library's own thread.
package com.qihoo.appstore.updatelib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {

	/** Receives a check result: success, and the answer under "UpdateInfo". */
	public interface a_2 {
		void a(boolean success, Bundle data);
	}

	/** Follows a download: progress, end (with "path" in the bundle on success), start. */
	public interface b_2 {
		void a(AppInfo info, long received, long total);

		void a(AppInfo info, boolean success, Bundle data);

		void a(AppInfo info);
	}

	private static AppInfo answer;

	/** The answer the next checks give; null means no update. */
	public static void setUpdateAnswer(AppInfo info) {
		answer = info;
	}

	/** Checks for an update of the package; the two flags do not change the answer here. */
	public static void a(final Context context, boolean flag1, boolean flag2, final String packageName,
			final a_2 callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppInfo info = answer;
				if (info == null) {
					String current = null;
					try {
						current = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
					} catch (Exception e) {
						// version unknown
					}
					info = new AppInfo(false, current, "", null);
				}
				Bundle data = new Bundle();
				data.putParcelable("UpdateInfo", info);
				callback.a(true, data);
			}
		}, "360UpdateCheck").start();
	}

	/** Downloads the offered package; with install set, the installer opens once it is complete. */
	public static void a(final Context context, final AppInfo info, final boolean install, boolean flag2,
			final b_2 listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File dir = new File(context.getCacheDir(), "360update");
				File target = new File(dir, "update_" + info.c + ".apk");
				File part = new File(target.getPath() + ".part");
				listener.a(info);
				Bundle result = new Bundle();
				try {
					dir.mkdirs();
					HttpURLConnection connection = (HttpURLConnection) new URL(info.downloadUrl).openConnection();
					long total = connection.getContentLength();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(part);
					byte[] buffer = new byte[8192];
					long received = 0;
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						received += n;
						listener.a(info, received, total);
					}
					out.close();
					in.close();
					connection.disconnect();
					if (!part.renameTo(target)) {
						throw new java.io.IOException("cannot move " + part + " to " + target);
					}
					result.putString("path", target.getAbsolutePath());
					listener.a(info, true, result);
					if (install) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(target), "application/vnd.android.package-archive");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				} catch (Exception e) {
					part.delete();
					result.putString("error", String.valueOf(e.getMessage()));
					listener.a(info, false, result);
				}
			}
		}, "360UpdateDownload").start();
	}
}
