/*
 * Holds scheduling settings (device, channel, program, foreMinute, start and end hour and minute,
 * day of month) in static fields. Static setters write them and instance getters read them, so
 * every instance reports the same values, whichever were set last. register hands this object to
 * the repository's saveAlarm.
 */
package com.renvolor.data;

import com.renvolor.app.ServiceLocator;

public class SystemSettings {
    private static String device = null;
    private static String channelName = null;
    private static String programName = null;
    /**
     * No range checks: ints default to 0 and strings to null, and the setters accept any value.
     */
    private static int foreMinute = 0;
    private static int hourOfDay = 0;
    private static int minute = 0;
    private static int endHourOfDay = 0;
    private static int endMinute = 0;
    private static int dayOfMonth = 0;
    /**
     * The only per-instance field; it is set only by register.
     */
    private DataRepository store;

    public static void setDevice(String device) {
        SystemSettings.device = device;
    }

    public static void setChannelName(String channelName) {
        SystemSettings.channelName = channelName;
    }

    public static void setProgramName(String programName) {
        SystemSettings.programName = programName;
    }

    public static void setForeMinute(int foreMinute) {
        SystemSettings.foreMinute = foreMinute;
    }

    public static void setHourOfDay(int hourOfDay) {
        SystemSettings.hourOfDay = hourOfDay;
    }

    public static void setMinute(int minute) {
        SystemSettings.minute = minute;
    }

    public static void setEndHourOfDay(int endHourOfDay) {
        SystemSettings.endHourOfDay = endHourOfDay;
    }

    public static void setEndMinute(int endMinute) {
        SystemSettings.endMinute = endMinute;
    }

    public static void setDayOfMonth(int dayOfMonth) {
        SystemSettings.dayOfMonth = dayOfMonth;
    }

    public int getMinute() {
        return minute;
    }

    public int getHourOfDay() {
        return hourOfDay;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public int getEndHourOfDay() {
        return endHourOfDay;
    }

    public int getForeMinute() {
        return foreMinute;
    }

    public String getProgramName() {
        return programName;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getDevice() {
        return device;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void register() {
        this.store = ServiceLocator.getInstance().getStore();
        // Because the getters read the static fields, two instances registered one after another
        // save the same values unless setters run in between.
        this.store.saveAlarm(this);
    }
}
