/*
 * Plain record of a type, a brand and two picture ids. It can be linked to an optional
 * ChannelProgram owner, and when the owner is set through setOwner, the owner's type and display
 * name replace the record's own.
 */
package com.renvolor.data;

public class Device {
	/**
	 * The initializer gives -1 under both constructors, since the four-argument one never sets
	 * rowId.
	 */
	private Long rowId = -1L;
	private String type;
	private String brand;
	private Long picId1;
	private Long picId2;
	/**
	 * Package-private, so same-package code can assign it directly, which skips the type and brand
	 * copy that setOwner makes.
	 */
	ChannelProgram owner;
	
	
	public Device() {
		super();
		rowId = -1L;
	}
	public Device(String type, String brand, Long picId1,
			Long picId2) {
		super();
		
		this.type = type;
		this.brand = brand;
		this.picId1 = picId1;
		this.picId2 = picId2;
	}
	public Long getRowId() {
		return rowId;
	}
	public void setRowId(Long rowId) {
		this.rowId = rowId;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getBrand() {
		return brand;
	}
	public void setBrand(String brand) {
		this.brand = brand;
	}
	public Long getPicId1() {
		return picId1;
	}
	public void setPicId1(Long picId1) {
		this.picId1 = picId1;
	}
	public Long getPicId2() {
		return picId2;
	}
	public void setPicId2(Long picId2) {
		this.picId2 = picId2;
	}
	public ChannelProgram getOwner() {
		return owner;
	}
	/**
	 * A non-null owner overwrites type and brand with its type and display name. Passing
	 * null clears only the owner and keeps both values.
	 */
	public void setOwner(ChannelProgram owner) {
		if(owner!=null) {
			this.type = owner.getType();
			this.brand = owner.getDisplayName();
		}
		this.owner = owner;
	}
	
	
}
