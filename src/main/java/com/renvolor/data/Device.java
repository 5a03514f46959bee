package com.renvolor.data;

/**
 * Entry type that DataRepository uses for photo requests. rowId starts at -1 from its initializer
 * in both constructors and stays there until setRowId is called.
 */
public class Device {
	private Long rowId = -1L;
	private String label;
	private String description;
	private Long startTime;
	private Long endTime;
	ChannelProgram owner;
	
	
	public Device() {
		super();
		rowId = -1L;
	}
	public Device(String label, String description, Long startTime,
			Long endTime) {
		super();
		
		this.label = label;
		this.description = description;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	public Long getRowId() {
		return rowId;
	}
	public void setRowId(Long rowId) {
		this.rowId = rowId;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Long getStartTime() {
		return startTime;
	}
	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}
	public Long getEndTime() {
		return endTime;
	}
	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}
	public ChannelProgram getOwner() {
		return owner;
	}
	/**
	 * A non-null owner overwrites label and description with its type and display name. Passing
	 * null clears only the owner and keeps both values.
	 */
	public void setOwner(ChannelProgram owner) {
		if(owner!=null) {
			this.label = owner.getType();
			this.description = owner.getDisplayName();
		}
		this.owner = owner;
	}
	
	
}
