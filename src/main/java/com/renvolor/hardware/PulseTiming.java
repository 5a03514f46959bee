/*
 * Holds three mutable timing settings with defaults of 1, 1 and 200. The three-argument
 * constructor sets them through the setters, and nothing here checks their ranges, so any int
 * value, including zero or negative, is kept as given.
 */
package com.renvolor.hardware;

import java.io.Serializable;

public class PulseTiming implements Serializable{
	private static final long serialVersionUID = 1L;
	private int startPulse = 1;
	private int endPulse = 1;
	private int gapLength = 200;
	
	public PulseTiming(){
		
	}

	public PulseTiming(int startPulse, int endPulse, int gapLength){
		this.setStartPulse(startPulse);
		this.setEndPulse(endPulse);
		this.setGapLength(gapLength);
	}

	public int getStartPulse() {
		return startPulse;
	}

	public void setStartPulse(int startPulse) {
		this.startPulse = startPulse;
	}

	public int getEndPulse() {
		return endPulse;
	}

	public void setEndPulse(int endPulse) {
		this.endPulse = endPulse;
	}
	
	public int getGapLength() {
		return gapLength;
	}

	public void setGapLength(int gapLength) {
		this.gapLength = gapLength;
	}
}
