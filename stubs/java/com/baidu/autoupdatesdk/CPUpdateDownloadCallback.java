// Stand-in for the Baidu auto-update SDK (not served): follows a package download.
package com.baidu.autoupdatesdk;

public interface CPUpdateDownloadCallback {

	void onStart();

	void onPercent(int percent, long rcvLen, long fileSize);

	void onFail(Throwable error, String content);

	void onStop();

	void onDownloadComplete(String path);
}
