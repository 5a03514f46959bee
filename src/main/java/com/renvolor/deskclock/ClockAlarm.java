package com.renvolor.deskclock;

/**
 * A TV programme reminder as stored in user_alarm_tb: the device, channel and programme names,
 * the start (day of month, hour, minute), the end (hour, minute) and how many minutes before the
 * start to remind.
 */
public class ClockAlarm {
	private String device;
	private String channelName;
	private String programName;
	private int dayOfMonth;
	private int hourOfDay;
	private int minute;
	private int endHourOfDay;
	private int endMinute;
	private int foreMinute;

	public ClockAlarm() {
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getProgramName() {
		return programName;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public int getHourOfDay() {
		return hourOfDay;
	}

	public void setHourOfDay(int hourOfDay) {
		this.hourOfDay = hourOfDay;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getEndHourOfDay() {
		return endHourOfDay;
	}

	public void setEndHourOfDay(int endHourOfDay) {
		this.endHourOfDay = endHourOfDay;
	}

	public int getEndMinute() {
		return endMinute;
	}

	public void setEndMinute(int endMinute) {
		this.endMinute = endMinute;
	}

	public int getForeMinute() {
		return foreMinute;
	}

	public void setForeMinute(int foreMinute) {
		this.foreMinute = foreMinute;
	}
}
