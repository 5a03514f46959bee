// Stand-in for the Baidu auto-update SDK (not served): receives the result of an update check
// (both null: no update).
package com.baidu.autoupdatesdk;

public interface CPCheckUpdateCallback {

	void onCheckUpdateCallback(AppUpdateInfo info, AppUpdateInfoForInstall infoForInstall);
}
