package com.renvolor.data;

import com.renvolor.DeviceManager;

/**
 * An activity ("Watch TV", "Watch Disk", "Online Video") in a room: its devices (slot 0 the TV,
 * slot 1 the source device), its buttons, and for every button a bit mask of the device slots
 * that receive it (bit 0 = slot 0, bit 1 = slot 1). Stored in user_activity_tb: device ids and
 * masks as "="-joined text, button names and custom names as "="-joined text.
 */
public class Scene {
	private Long id = -1L;
	private String roomName;
	private String activityType;
	private String name;

	private Program[] devices = new Program[0];
	private long[] deviceIds = new long[0];
	private int[] deviceUseds = new int[0];
	private String[] buttonNames = new String[0];
	private String[] customNames = new String[0];

	private String settingsText;
	private int syncStatus = 0;
	private int updateTimes = 0;

	public Scene() {
	}

	/**
	 * As read from the database: the devices are found by id in DeviceManager's list on first use.
	 */
	public Scene(String activityType, String name, String deviceIds, String deviceUseds,
			String buttonNames, String customNames) {
		this.activityType = activityType;
		this.name = name;
		String[] ids = split(deviceIds);
		this.deviceIds = new long[ids.length];
		this.devices = new Program[ids.length];
		for (int i = 0; i < ids.length; i++) {
			this.deviceIds[i] = parseLong(ids[i]);
		}
		String[] useds = split(deviceUseds);
		this.deviceUseds = new int[useds.length];
		for (int i = 0; i < useds.length; i++) {
			this.deviceUseds[i] = (int) parseLong(useds[i]);
		}
		this.buttonNames = split(buttonNames);
		this.customNames = split(customNames);
	}

	public Scene(String roomName, String activityType, String name, Program[] devices,
			int[] deviceUseds, String buttonNames, String customNames) {
		this.roomName = roomName;
		this.activityType = activityType;
		this.name = name;
		this.devices = new Program[devices.length];
		this.deviceIds = new long[devices.length];
		for (int i = 0; i < devices.length; i++) {
			setDeviceAt(i, devices[i]);
		}
		this.deviceUseds = deviceUseds != null ? deviceUseds.clone() : new int[0];
		this.buttonNames = split(buttonNames);
		this.customNames = split(customNames);
	}

	private static String[] split(String text) {
		if (text == null || text.isEmpty()) {
			return new String[0];
		}
		return text.split("=", -1);
	}

	private static String join(String[] items) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append('=');
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}

	private static long parseLong(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return -1L;
		}
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public String getActivityType() {
		return activityType;
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDeviceCount() {
		return devices.length;
	}

	/**
	 * The device in the slot, or null when the slot is empty or its stored id is not (or no
	 * longer) in DeviceManager's device list.
	 */
	public Program getDeviceAt(int index) {
		if (index < 0 || index >= devices.length) {
			return null;
		}
		if (devices[index] == null && deviceIds[index] >= 0) {
			devices[index] = DeviceManager.findDeviceById(deviceIds[index]);
		}
		return devices[index];
	}

	public void setDeviceAt(int index, Program device) {
		if (index < 0 || index >= devices.length) {
			return;
		}
		devices[index] = device;
		deviceIds[index] = (device != null && device.getId() != null) ? device.getId() : -1L;
	}

	/**
	 * Slot of the device with this id, or -1.
	 */
	public int indexOfDevice(long deviceId) {
		for (int i = 0; i < devices.length; i++) {
			long stored = (devices[i] != null && devices[i].getId() != null) ? devices[i].getId() : deviceIds[i];
			if (stored >= 0 && stored == deviceId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True when every device slot holds a device.
	 */
	public boolean isConfigured() {
		if (devices.length == 0) {
			return false;
		}
		for (int i = 0; i < devices.length; i++) {
			if (getDeviceAt(i) == null) {
				return false;
			}
		}
		return true;
	}

	public String getDeviceIds() {
		String[] ids = new String[devices.length];
		for (int i = 0; i < devices.length; i++) {
			long stored = (devices[i] != null && devices[i].getId() != null) ? devices[i].getId() : deviceIds[i];
			ids[i] = String.valueOf(stored);
		}
		return join(ids);
	}

	public String getDeviceUseds() {
		String[] useds = new String[deviceUseds.length];
		for (int i = 0; i < deviceUseds.length; i++) {
			useds[i] = String.valueOf(deviceUseds[i]);
		}
		return join(useds);
	}

	public int getButtonCount() {
		return buttonNames.length;
	}

	public String getButtonNames() {
		return join(buttonNames);
	}

	public String getCustomNames() {
		return join(customNames);
	}

	public String getButtonLabel(int index) {
		return (index >= 0 && index < buttonNames.length) ? buttonNames[index] : "";
	}

	/**
	 * The user's name for the button, e.g. the input source ("HDMI1") sent for the INPUT button.
	 */
	public String getCommandName(int index) {
		return (index >= 0 && index < customNames.length) ? customNames[index] : "";
	}

	public void setCommandName(int index, String commandName) {
		if (index >= 0 && index < customNames.length) {
			customNames[index] = commandName;
		}
	}

	/**
	 * Index of the INPUT button, or -1.
	 */
	public int getInputIndex() {
		for (int i = 0; i < buttonNames.length; i++) {
			if (buttonNames[i].trim().equalsIgnoreCase("INPUT")) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Whether the device in slot deviceIndex receives the button at buttonIndex.
	 */
	public boolean hasKeyAt(int deviceIndex, int buttonIndex) {
		if (buttonIndex < 0 || buttonIndex >= deviceUseds.length) {
			return false;
		}
		return (deviceUseds[buttonIndex] & (1 << deviceIndex)) != 0;
	}

	public void setSwitch(int deviceIndex, int buttonIndex, boolean on) {
		if (buttonIndex < 0 || buttonIndex >= deviceUseds.length) {
			return;
		}
		if (on) {
			deviceUseds[buttonIndex] |= (1 << deviceIndex);
		} else {
			deviceUseds[buttonIndex] &= ~(1 << deviceIndex);
		}
	}

	public String getSettingsText() {
		return settingsText;
	}

	public void setSettingsText(String settingsText) {
		this.settingsText = settingsText;
	}

	/**
	 * Sync state with the server: 1 added, 2 updated, -1 deleted, 0 in sync.
	 */
	public int getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(int syncStatus) {
		this.syncStatus = syncStatus;
	}

	public int getUpdateTimes() {
		return updateTimes;
	}

	public void setUpdateTimes(int updateTimes) {
		this.updateTimes = updateTimes;
	}
}
