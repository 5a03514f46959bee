/*
 * Mutable holder for one search result: an int type plus name, code and remark strings, all set by
 * the constructor and each replaceable through its setter; nothing is validated, so any string may
 * be null.
 */
package com.renvolor.searchview.model;

public class SearchItem {
	private int type;
	private String name;
	private String code;
	private String remark;

	public SearchItem(int type, String name, String code, String remark) {
		super();
		this.type = type;
		this.name = name;
		this.code = code;
		this.remark = remark;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
