package com.renvolor.tv;

import java.util.Date;

/**
 * Holds a labelled time and an end time. Each keeps a packed day index and epoch millis, and
 * hours are shown in local time using one stored offset.
 */
public class DateTime {
  private String label;
  // Date packed as year * 12 * 31 + (month - 1) * 31 + (day - 1)
  private int dayIndex;
  private long millis;
  // Local time zone offset in hours, as returned by Date.getTimezoneOffset()
  private short zoneOffsetHours;
  private int endDayIndex;
  private long endMillis;
  
  public DateTime(String label, int year, int month, int day, int hour, int minute, int second) {
    this.label = label;
    // With 31 days per month and 12 months per year, 2020-03-05 packs to 2020*372 + 2*31 + 4 =
    // 751506. getYear, getMonth and getDay unpack it.
    this.dayIndex = year * 31 * 12 + (month - 1) * 31 + day - 1;
    // The deprecated Date constructor takes years since 1900 and a zero-based month, and reads
    // them in the local time zone.
    Date date = new Date(year - 1900, month - 1, day, hour, minute, second);
    this.millis = date.getTime();
    // getTimezoneOffset is UTC minus local in minutes, so UTC+8 gives -480 and stores -8. Integer
    // division drops any part hour.
    this.zoneOffsetHours = (short)(date.getTimezoneOffset() / 60);
  }

  void setEnd(int year, int month, int day, int hour, int minute, int second) {
    this.endDayIndex = year * 31 * 12 + (month - 1) * 31 + day - 1;
    Date date = new Date(year - 1900, month - 1, day, hour, minute, second);
    this.endMillis = date.getTime();
  }
  
  public String getLabel() {
    return label;
  }
  
  public String formatTime() {
    Integer hour = getHour(), minute = getMinute();
    String hours = hour < 10 ? "0" + hour.toString() : hour.toString();
    String minutes = minute < 10 ? "0" + minute.toString() : minute.toString();
    Integer endHour = getEndHour(), endMinute = getEndMinute();
    String endHours = endHour < 10 ? "0" + endHour.toString() : endHour.toString();
    String endMinutes = endMinute < 10 ? "0" + endMinute.toString() : endMinute.toString();
    // Gives "HH:MM-HH:MM" with this time first and the end second, e.g. "09:05-21:30".
    return hours + ":" + minutes + "-" + endHours + ":" + endMinutes;
  }
  
  public int getYear() {
    return dayIndex / 31 / 12;
  }
  
  public int getMonth() {
    return dayIndex / 31 % 12 + 1;
  }
  
  public int getDay() {
    return dayIndex % 31 + 1;
  }
  
  public long getMillis() {
    return millis;
  }
  
  public int getHour() {
    // Hours since the epoch minus the offset give local hours, so with -8, 02:00 UTC reads as 10.
    // Minutes and seconds use millis unadjusted.
    return (int)(millis / 3600000 - zoneOffsetHours) % 24;
  }
  
  public int getMinute() {
    return (int)(millis / 60000 % 60);
  }
  
  public int getSecond() {
    return (int)(millis / 1000 % 60);
  }

  public int getEndYear() {
    return endDayIndex / 31 / 12;
  }

  public int getEndMonth() {
    return endDayIndex / 31 % 12 + 1;
  }

  public int getEndDay() {
    return endDayIndex % 31 + 1;
  }

  public long getEndMillis() {
    return endMillis;
  }

  public int getEndHour() {
    // Uses the offset captured in the constructor, not one worked out for the end date.
    return (int)(endMillis / 3600000 - zoneOffsetHours) % 24;
  }

  public int getEndMinute() {
    return (int)(endMillis / 60000 % 60);
  }

  public int getEndSecond() {
    return (int)(endMillis / 1000 % 60);
  }

  public void print() {
    System.out.printf("%d-%d-%d  ", getYear(), getMonth(), getDay());
    System.out.printf("%s:%s:%s - ", getHour(), getMinute(), getSecond());
    System.out.printf("%d-%d-%d  ", getEndYear(), getEndMonth(), getEndDay());
    System.out.printf("%s:%s:%s  ", getEndHour(), getEndMinute(), getEndSecond());
    System.out.printf("%s\n", label);
  }
}
