/*
 * Carries one scheduled entry for a device, an attribute with its type and value, a target time,
 * repeat days, two int flags and a note, filled by the constructor or setters. register fetches
 * the repository at call time and passes this object to saveClock.
 */
package com.renvolor.data;

import com.renvolor.app.ServiceLocator;

/**
 * Clock row of user_clock_tb; register saves it through the repository held by ServiceLocator.
 */
public class ChannelRecord {
    private DataRepository store;

    /**
     * Starts at -1 rather than null and changes only through setId.
     */
    private Long id = -1L;

    private int deviceId = 0;

    /**
     * The text fields stay null until set, so a no-arg instance carries nulls and zeros to
     * saveClock.
     */
    private String attr = null;
    private String attrType = null;

    private String attrValue = null;
    private String targetTime = null;
    private String repeatDaysOfWeek = null;

    /**
     * repeatValid and valid are plain ints defaulting to 0; no range is checked.
     */
    private int repeatValid = 0;

    private int valid = 0;

    private String note = null;

    public ChannelRecord() {
    }

    /**
     * Argument order differs from field order: note comes before valid and repeatValid.
     */
    public ChannelRecord(int deviceId, String attr, String attrType, String attrValue, String targetTime, String repeatDaysOfWeek, String note, int valid, int repeatValid) {
        this.deviceId = deviceId;
        this.attr = attr;
        this.attrType = attrType;
        this.attrValue = attrValue;
        this.targetTime = targetTime;
        this.repeatDaysOfWeek = repeatDaysOfWeek;
        this.note = note;
        this.valid = valid;
        this.repeatValid = repeatValid;

    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return this.id;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getDeviceId() {
        return this.deviceId;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }

    public String getAttr() {
        return this.attr;
    }


    public void setAttrType(String attrType) {
        this.attrType = attrType;
    }

    public String getAttrType() {
        return this.attrType;
    }

    public void setAttrValue(String attrValue) {
        this.attrValue = attrValue;
    }

    public String getAttrValue() {
        return this.attrValue;
    }


    public void setTargetTime(String targetTime) {
        this.targetTime = targetTime;
    }

    public String getTargetTime() {
        return this.targetTime;
    }

    public void setRepeatDaysOfWeek(String repeatDaysOfWeek) {
        this.repeatDaysOfWeek = repeatDaysOfWeek;
    }

    public String getRepeatDaysOfWeek() {
        return this.repeatDaysOfWeek;
    }

    public void setRepeatValid(int repeatValid) {
        this.repeatValid = repeatValid;
    }

    public int getRepeatValid() {
        return this.repeatValid;
    }

    public void setValid(int valid) {
        this.valid = valid;
    }

    public int getValid() {
        return this.valid;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return this.note;
    }

    public void register() {
        // Looked up on each call, so a repository installed later with ServiceLocator.setStore is
        // used; every call saves again with the current field values.
        this.store = ServiceLocator.getInstance().getStore();
        this.store.saveClock(this);
    }

}
