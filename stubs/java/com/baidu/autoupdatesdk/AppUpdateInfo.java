// Stand-in for the Baidu auto-update SDK (not served): an offered update that still has to be
// downloaded.
package com.baidu.autoupdatesdk;

public class AppUpdateInfo {

	private final String appVersionName;
	private final String appUrl;

	public AppUpdateInfo(String appVersionName, String appUrl) {
		this.appVersionName = appVersionName;
		this.appUrl = appUrl;
	}

	public String getAppVersionName() {
		return appVersionName;
	}

	/** Where the package is downloaded from. */
	public String getAppUrl() {
		return appUrl;
	}
}
