/*
 * Holds string constants for device types, activity names and a few other values, plus two integer
 * levels, all shared as public statics.
 */
package com.renvolor;

public class RemoteConstants {
	/**
	 * Type values are compared with Program.getType() using case-sensitive equals in
	 * DeviceManager.
	 */
	public static final String TYPE_TV = "TV";
	public static final String TYPE_CABLE = "CABLE";
	public static final String TYPE_NETBOX = "NETBOX";
	public static final String TYPE_DVD = "DVD";
	public static final String TYPE_PROJ = "PROJ";
	public static final String TYPE_PA = "PA";
	public static final String TYPE_AC = "AC";
	public static final String TYPE_FAN = "FAN";
	public static final String TYPE_MUSIC = "MUSIC";
	public static final String TYPE_LIGHT = "LIGHT";
	
	/**
	 * Compared with equals in DeviceManager.findRoomsForActivity, which picks the device pair each
	 * activity needs.
	 */
	public static final String ACTIVITY_WATCH_TV = "Watch TV";
	public static final String ACTIVITY_WATCH_DISK = "Watch Disk";
	public static final String ACTIVITY_ONLINE_VIDEO = "Online Video";
	
	public static final String LOOK_BACK = "look_back";
	
	public static final String EMPTY_VALUE = "-/--";
	
	public static final int LEVEL_LOW = 4;
	public static final int LEVEL_HIGH = 8;	
}
