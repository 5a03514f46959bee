// Stand-in for the Baidu location SDK (not served): the request settings of a LocationClient.
package com.baidu.location;

/**
 * Only needAddress and scanSpan change what this stub's LocationClient does; the other settings
 * are stored and never read, whereas the SDK applies them to its positioning.
 */
public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	LocationMode locationMode = LocationMode.Hight_Accuracy;
	String coorType = "gcj02";
	/** Milliseconds between fixes; below 1000 only one fix is given per start/request. */
	int scanSpan = 0;
	boolean needAddress;
	boolean openGps;
	boolean locationNotify;
	boolean ignoreKillProcess = true;
	boolean enableSimulateGps;
	boolean needLocationDescribe;
	boolean needLocationPoiList;

	public void setLocationMode(LocationMode mode) {
		this.locationMode = mode;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setLocationNotify(boolean notify) {
		this.locationNotify = notify;
	}

	public void setIgnoreKillProcess(boolean ignore) {
		this.ignoreKillProcess = ignore;
	}

	public void setEnableSimulateGps(boolean enable) {
		this.enableSimulateGps = enable;
	}

	public void setIsNeedLocationDescribe(boolean need) {
		this.needLocationDescribe = need;
	}

	public void setIsNeedLocationPoiList(boolean need) {
		this.needLocationPoiList = need;
	}
}
