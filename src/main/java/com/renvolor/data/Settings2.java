package com.renvolor.data;

import java.io.Serializable;

/**
 * Serializable holder returned by the clock queries. Setters store values unchecked, and fields
 * default to 0 or null. The accessors are named after the clock columns; the private field names
 * are older and stay as they are, since instances travel serialized as intent extras.
 */
public class Settings2 implements Serializable {

	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 53845562110977125L;

	
	private int level = 0;
	
	private String title = null;

	
	private String subtitle = null;
	
	private String note = null;
	
	private String extra = null;
	private String extraTwo = null;
	
	private int count = 0;
	
	private int total = 0;
	
	private String tag = null;

	
	
	public Settings2() {
		super();
	}

	public void setDeviceId(int level) {
		this.level = level;
	}

	public int getDeviceId() {
		return level;
	}

	public void setAttr(String title) {
		this.title = title;
	}

	public String getAttr() {
		return title;
	}

	public void setAttrType(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getAttrType() {
		return subtitle;
	}

	public void setAttrValue(String note) {
		this.note = note;
	}

	public String getAttrValue() {
		return note;
	}

	public void setTargetTime(String extra) {
		this.extra = extra;
	}

	public String getTargetTime() {
		return extra;
	}

	public void setRepeatDaysOfWeek(String extraTwo) {
		this.extraTwo = extraTwo;
	}

	public String getRepeatDaysOfWeek() {
		return extraTwo;
	}

	public void setRepeatValid(int count) {
		this.count = count;
	}

	public int getRepeatValid() {
		return count;
	}

	public void setValid(int total) {
		this.total = total;
	}

	public int getValid() {
		return total;
	}

	public void setNote(String tag) {
		this.tag = tag;
	}

	public String getNote() {
		return tag;
	}
	
	
}
