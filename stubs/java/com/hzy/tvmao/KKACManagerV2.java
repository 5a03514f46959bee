// Stand-in for the Kookong IR SDK's air-conditioner manager (not served): keeps the AC state of
// one remote model and turns the whole state into one IR pattern (an NEC-style frame of its
// own: 9000/4500 us header, 560 us marks, 560/1690 us spaces, six bytes LSB first: remote id
// low and high byte, flags (bit 0 power on, bits 1-3 mode, bits 4-5 wind speed, bit 6 swing),
// temperature, up-down position, sum of the five bytes), ending with a gap.
package com.hzy.tvmao;

import com.hzy.tvmao.ir.ac.ACModelV2;
import com.hzy.tvmao.ir.ac.ACStateV2;

import java.util.Map;

public class KKACManagerV2 {
	public static final int POWER_ON = ACStateV2.POWER_ON;
	public static final int POWER_OFF = ACStateV2.POWER_OFF;

	private static final int HDR_MARK = 9000;
	private static final int HDR_SPACE = 4500;
	private static final int BIT_MARK = 560;
	private static final int ZERO_SPACE = 560;
	private static final int ONE_SPACE = 1690;
	private static final int TRAILING_GAP = 20000;

	private ACStateV2 state = new ACStateV2();
	private int remoteId = -1;

	/**
	 * Loads the model of remote remoteId from its data map (tags: see ACStateV2) and starts from
	 * the default state. Until this has run there is no pattern.
	 */
	public void initIRData(int remoteId, Map<Integer, String> irData) {
		if (remoteId < 0) {
			throw new IllegalArgumentException("no AC remote id: " + remoteId);
		}
		this.remoteId = remoteId;
		this.state = new ACStateV2(irData);
	}

	public void setACStateV2FromString(String stateText) {
		state.read(stateText);
	}

	public String getACStateV2InString() {
		return state.write();
	}

	public int getPowerState() {
		return state.getPower();
	}

	public void setPowerState(int power) {
		state.setPower(power);
	}

	public void changePowerState() {
		setPowerState(getPowerState() == POWER_ON ? POWER_OFF : POWER_ON);
	}

	/** Steps to the model's next mode. */
	public void changeACModel() {
		state.nextMode();
	}

	public ACModelV2 getCurrentACModel() {
		return new ACModelV2(state);
	}

	public ACStateV2 getAcStateV2() {
		return state;
	}

	/** The pattern as comma-separated microseconds, or null before initIRData. */
	public String getACIRPattern() {
		int[] pattern = getACIRPatternIntArray();
		if (pattern == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pattern.length; i++) {
			sb.append(i == 0 ? "" : ",").append(pattern[i]);
		}
		return sb.toString();
	}

	/** A new array on every call (mark, space, ...), or null before initIRData. */
	public int[] getACIRPatternIntArray() {
		if (remoteId < 0) {
			return null;
		}
		ACModelV2 model = getCurrentACModel();
		int flags = (getPowerState() == POWER_ON ? 1 : 0)
				| ((model.getModelType() & 0x7) << 1)
				| ((model.getCurWindSpeed() & 0x3) << 4)
				| (state.getCurUDDirect() == 0 ? 0x40 : 0);
		int[] bytes = new int[6];
		bytes[0] = remoteId & 0xFF;
		bytes[1] = (remoteId >> 8) & 0xFF;
		bytes[2] = flags;
		bytes[3] = model.getCurTmp() & 0xFF;
		bytes[4] = state.getCurUDDirect() & 0xFF;
		bytes[5] = (bytes[0] + bytes[1] + bytes[2] + bytes[3] + bytes[4]) & 0xFF;

		int[] pattern = new int[2 + bytes.length * 16 + 2];
		int p = 0;
		pattern[p++] = HDR_MARK;
		pattern[p++] = HDR_SPACE;
		for (int b : bytes) {
			for (int bit = 0; bit < 8; bit++) {
				pattern[p++] = BIT_MARK;
				pattern[p++] = ((b >> bit) & 1) == 1 ? ONE_SPACE : ZERO_SPACE;
			}
		}
		pattern[p++] = BIT_MARK;
		pattern[p] = TRAILING_GAP;
		return pattern;
	}

	/** The state is kept in memory, so there is nothing to restore when the screen returns. */
	public void onResume() {
	}
}
