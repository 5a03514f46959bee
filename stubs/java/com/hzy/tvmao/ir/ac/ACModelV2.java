// Stand-in for the Kookong IR SDK's air-conditioner mode model (not served): the abilities and
// settings of one mode of the AC state (temperature within the model's range, wind speed).
package com.hzy.tvmao.ir.ac;

public class ACModelV2 {
	private final ACStateV2 state;
	private final int mode;

	public ACModelV2(ACStateV2 state) {
		this.state = state;
		this.mode = state.mode;
	}

	/** 0 cool, 1 heat, 2 auto, 3 fan only, 4 dry. */
	public int getModelType() {
		return mode;
	}

	public int getLowTmp() {
		return state.lowTmp;
	}

	public int getHighTmp() {
		return state.highTmp;
	}

	public boolean isTempCanControl() {
		return !ACStateV2.contains(state.noTempModes, mode);
	}

	public boolean isWindSpeedCanControl() {
		return !ACStateV2.contains(state.noSpeedModes, mode) && state.windSpeeds.length > 1;
	}

	public int getCurTmp() {
		return state.tmp[mode];
	}

	/** 1 set, 0 not adjustable in this mode, -1 outside the model's range. */
	public int setTemperature(int temp) {
		if (!isTempCanControl()) {
			return 0;
		}
		if (temp < state.lowTmp || temp > state.highTmp) {
			return -1;
		}
		state.tmp[mode] = temp;
		return 1;
	}

	/** One degree up; at the top of the range nothing changes (-1). */
	public int increaseTmp() {
		return setTemperature(state.tmp[mode] + 1);
	}

	/** One degree down; at the bottom of the range nothing changes (-1). */
	public int decreaseTmp() {
		return setTemperature(state.tmp[mode] - 1);
	}

	/** 0 auto, 1 low, 2 middle, 3 high. */
	public byte getCurWindSpeed() {
		return (byte) state.speed[mode];
	}

	/** Steps to the model's next wind speed, wrapping round. */
	public void changeWindSpeed() {
		if (!isWindSpeedCanControl()) {
			return;
		}
		int[] speeds = state.windSpeeds;
		for (int i = 0; i < speeds.length; i++) {
			if (speeds[i] == state.speed[mode]) {
				state.speed[mode] = speeds[(i + 1) % speeds.length];
				return;
			}
		}
		state.speed[mode] = speeds[0];
	}

	/** 1 set, 0 not adjustable in this mode, -1 the model has no such speed. */
	public int setTargetWindSpeed(int target) {
		if (!isWindSpeedCanControl()) {
			return 0;
		}
		if (!ACStateV2.contains(state.windSpeeds, target)) {
			return -1;
		}
		state.speed[mode] = target;
		return 1;
	}
}
