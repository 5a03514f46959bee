// Stand-in for the Baidu auto-update SDK (not served): an offered update whose package is already
// on the device.
package com.baidu.autoupdatesdk;

public class AppUpdateInfoForInstall {

	private final String appVersionName;
	private final String installPath;

	public AppUpdateInfoForInstall(String appVersionName, String installPath) {
		this.appVersionName = appVersionName;
		this.installPath = installPath;
	}

	public String getAppVersionName() {
		return appVersionName;
	}

	public String getInstallPath() {
		return installPath;
	}
}
