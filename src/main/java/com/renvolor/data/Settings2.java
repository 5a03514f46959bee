package com.renvolor.data;

import java.io.Serializable;

/**
 * Serializable holder returned by the clock queries. Setters store values unchecked, and fields
 * default to 0 or null.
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

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNote() {
		return note;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtraTwo(String extraTwo) {
		this.extraTwo = extraTwo;
	}

	public String getExtraTwo() {
		return extraTwo;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getTotal() {
		return total;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
	
	
}
