/*
 * Java front for native IR pattern generation: each public method forwards to a native counterpart
 * declared here and implemented outside Java. generatePattern takes a code and an option string,
 * and getPatterns, getCarrierFrequency and getState return values from the native side. The class
 * declares no instance fields.
 */
package com.renvolor.hardware;

import java.io.Serializable;

public class IrDataGen implements Serializable {
	private static final long serialVersionUID = 7195940913806708264L;

	/**
	 * Named function constants. None of this class's methods take them.
	 */
	public static enum AcFunction {
		kMode, kPower, kWind, kVerSwept, kHorSwept, kSleep, kSuper, kLight, kHealthy, kDry, kVentilate, kEnergy, kUp, kDown, kUndefine;
	}

	public native boolean genPatternNative(String code, String option);

	public boolean generatePattern(String code, String option) {
		return genPatternNative(code, option);
	}

	public native void setPostProcessNative(boolean exceptFirst);

	public void setPostProcess(boolean exceptFirst) {
		setPostProcessNative(exceptFirst);
	}

	public native int[] patternsNative();

	public int[] getPatterns() {
		return patternsNative();
	}

	public native int carrierFrequencyNative();

	public int getCarrierFrequency() {
		return carrierFrequencyNative();
	}

	public native String getStateNative();

	public String getState() {
		return getStateNative();
	}

	public native boolean isEncodingTypeSupportedNative(int encodingType);

	public boolean isEncodingTypeSupported(int encodingType) {
		return isEncodingTypeSupportedNative(encodingType);
	}
}
