// Stand-in for the Kookong IR SDK's air-conditioner state (not served): holds a real AC state
// (power, mode, a temperature and a wind speed per mode, up-down wind direction) within the
// abilities of the loaded model, and writes/reads it as a state string.
package com.hzy.tvmao.ir.ac;

import java.util.Map;

public class ACStateV2 {

	public enum UDWindDirectKey {
		UDDIRECT_KEY_SWING, UDDIRECT_KEY_FIX
	}

	public enum UDWindDirectType {
		UDDIRECT_ONLY_SWING, UDDIRECT_FULL, UDDIRECT_ONLY_FIX
	}

	public static final int POWER_ON = 0;
	public static final int POWER_OFF = 1;

	/** Modes: 0 cool, 1 heat, 2 auto, 3 fan only, 4 dry. */
	public static final int MODE_COOL = 0;
	public static final int MODE_HEAT = 1;
	public static final int MODE_AUTO = 2;
	public static final int MODE_FAN = 3;
	public static final int MODE_DRY = 4;
	static final int MODE_COUNT = 5;

	/**
	 * Tags of the model data map (the remote's "tag:value::tag:value" text): 1 the code system
	 * (a name), 2 temperature range ("16-30"), 3 supported modes ("0-4" or "0,1,4"), 4 wind
	 * speeds ("0-3": 0 auto, 1 low, 2 middle, 3 high), 5 up-down wind direction ("full", "fix"
	 * or "swing"), 6 modes without temperature control ("3"), 7 modes without wind speed control
	 * ("4"). A missing tag keeps the default shown.
	 */
	public static final int TAG_SYSTEM = 1;
	public static final int TAG_TEMP_RANGE = 2;
	public static final int TAG_MODES = 3;
	public static final int TAG_WIND_SPEEDS = 4;
	public static final int TAG_UD_DIRECT = 5;
	public static final int TAG_NO_TEMP_MODES = 6;
	public static final int TAG_NO_SPEED_MODES = 7;

	/** Fixed up-down positions 1..UD_POSITIONS; 0 means swinging. */
	static final int UD_POSITIONS = 3;

	// abilities of the model
	int[] modes = { MODE_COOL, MODE_HEAT, MODE_AUTO, MODE_FAN, MODE_DRY };
	int lowTmp = 16;
	int highTmp = 30;
	int[] windSpeeds = { 0, 1, 2, 3 };
	UDWindDirectType udType = UDWindDirectType.UDDIRECT_FULL;
	int[] noTempModes = { MODE_FAN };
	int[] noSpeedModes = { MODE_DRY };

	// the state
	int power;
	int mode;
	int[] tmp = new int[MODE_COUNT];
	int[] speed = new int[MODE_COUNT];
	int udDirect;

	public ACStateV2() {
		reset();
	}

	/** A state for the model described by the data map (tags above). */
	public ACStateV2(Map<Integer, String> data) {
		if (data != null) {
			modes = parseList(data.get(TAG_MODES), modes);
			String range = data.get(TAG_TEMP_RANGE);
			if (range != null && range.contains("-")) {
				try {
					int low = Integer.parseInt(range.substring(0, range.indexOf('-')).trim());
					int high = Integer.parseInt(range.substring(range.indexOf('-') + 1).trim());
					if (low <= high) {
						lowTmp = low;
						highTmp = high;
					}
				} catch (NumberFormatException e) {
					// keep the default range
				}
			}
			windSpeeds = parseList(data.get(TAG_WIND_SPEEDS), windSpeeds);
			String ud = data.get(TAG_UD_DIRECT);
			if ("fix".equalsIgnoreCase(ud)) {
				udType = UDWindDirectType.UDDIRECT_ONLY_FIX;
			} else if ("swing".equalsIgnoreCase(ud)) {
				udType = UDWindDirectType.UDDIRECT_ONLY_SWING;
			}
			noTempModes = parseList(data.get(TAG_NO_TEMP_MODES), noTempModes);
			noSpeedModes = parseList(data.get(TAG_NO_SPEED_MODES), noSpeedModes);
		}
		reset();
	}

	/** "a-b" gives a..b, "a,b,c" the values listed. */
	private static int[] parseList(String text, int[] def) {
		if (text == null || text.trim().isEmpty()) {
			return def;
		}
		text = text.trim();
		try {
			if (text.matches("\\d+\\s*-\\s*\\d+")) {
				int low = Integer.parseInt(text.substring(0, text.indexOf('-')).trim());
				int high = Integer.parseInt(text.substring(text.indexOf('-') + 1).trim());
				if (low > high) {
					return def;
				}
				int[] values = new int[high - low + 1];
				for (int i = 0; i < values.length; i++) {
					values[i] = low + i;
				}
				return values;
			}
			String[] items = text.split(",");
			int[] values = new int[items.length];
			for (int i = 0; i < items.length; i++) {
				values[i] = Integer.parseInt(items[i].trim());
			}
			return values;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static boolean contains(int[] list, int value) {
		for (int v : list) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}

	/** The default state: power off, the first mode, 26 degrees (in range), the first speed. */
	final void reset() {
		power = POWER_OFF;
		mode = modes.length > 0 ? modes[0] : MODE_COOL;
		for (int i = 0; i < MODE_COUNT; i++) {
			tmp[i] = clamp(26);
			speed[i] = windSpeeds.length > 0 ? windSpeeds[0] : 0;
		}
		udDirect = udType == UDWindDirectType.UDDIRECT_ONLY_SWING ? 0 : 1;
	}

	int clamp(int t) {
		return Math.max(lowTmp, Math.min(highTmp, t));
	}

	/** Returns 1 when the mode is taken, -1 when the model has no such mode. */
	public int changeToTargetModel(int target) {
		if (target < 0 || target >= MODE_COUNT || !contains(modes, target)) {
			return -1;
		}
		mode = target;
		return 1;
	}

	/** Steps to the model's next mode. */
	public void nextMode() {
		for (int i = 0; i < modes.length; i++) {
			if (modes[i] == mode) {
				mode = modes[(i + 1) % modes.length];
				return;
			}
		}
		mode = modes.length > 0 ? modes[0] : MODE_COOL;
	}

	/**
	 * The swing key starts swinging (value 0) where the model swings; the fix key stops the swing
	 * at the first position, and where the model has fixed positions, each further press moves
	 * on one position (1..3, then 1 again). A key the model lacks changes nothing.
	 */
	public void changeUDWindDirect(UDWindDirectKey key) {
		if (key == UDWindDirectKey.UDDIRECT_KEY_SWING) {
			if (udType != UDWindDirectType.UDDIRECT_ONLY_FIX) {
				udDirect = 0;
			}
		} else if (key == UDWindDirectKey.UDDIRECT_KEY_FIX) {
			if (udDirect == 0 || udType == UDWindDirectType.UDDIRECT_ONLY_SWING) {
				udDirect = 1;
			} else {
				udDirect = udDirect % UD_POSITIONS + 1;
			}
		}
	}

	public UDWindDirectType getCurUDDirectType() {
		return udType;
	}

	/** POWER_ON (0) or POWER_OFF (1). */
	public int getPower() {
		return power;
	}

	public void setPower(int value) {
		power = value == POWER_ON ? POWER_ON : POWER_OFF;
	}

	/** 0 while swinging, else the fixed position. */
	public int getCurUDDirect() {
		return udDirect;
	}

	/**
	 * The state string: "power=1;mode=0;temp=26,26,26,26,26;speed=0,0,0,0,0;ud=1". An empty or
	 * null string gives the default state; values outside the model are brought into it.
	 */
	public String write() {
		StringBuilder sb = new StringBuilder();
		sb.append("power=").append(power).append(";mode=").append(mode).append(";temp=");
		for (int i = 0; i < MODE_COUNT; i++) {
			sb.append(i == 0 ? "" : ",").append(tmp[i]);
		}
		sb.append(";speed=");
		for (int i = 0; i < MODE_COUNT; i++) {
			sb.append(i == 0 ? "" : ",").append(speed[i]);
		}
		sb.append(";ud=").append(udDirect);
		return sb.toString();
	}

	public void read(String text) {
		reset();
		if (text == null || text.trim().isEmpty()) {
			return;
		}
		for (String field : text.split(";")) {
			int eq = field.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String name = field.substring(0, eq).trim();
			String value = field.substring(eq + 1).trim();
			try {
				if (name.equals("power")) {
					power = Integer.parseInt(value) == POWER_ON ? POWER_ON : POWER_OFF;
				} else if (name.equals("mode")) {
					changeToTargetModel(Integer.parseInt(value));
				} else if (name.equals("temp")) {
					String[] items = value.split(",");
					for (int i = 0; i < items.length && i < MODE_COUNT; i++) {
						tmp[i] = clamp(Integer.parseInt(items[i].trim()));
					}
				} else if (name.equals("speed")) {
					String[] items = value.split(",");
					for (int i = 0; i < items.length && i < MODE_COUNT; i++) {
						int s = Integer.parseInt(items[i].trim());
						if (contains(windSpeeds, s)) {
							speed[i] = s;
						}
					}
				} else if (name.equals("ud")) {
					int d = Integer.parseInt(value);
					if (d == 0 && udType != UDWindDirectType.UDDIRECT_ONLY_FIX) {
						udDirect = 0;
					} else if (d >= 1 && d <= UD_POSITIONS) {
						udDirect = udType == UDWindDirectType.UDDIRECT_ONLY_SWING ? 1 : d;
					}
				}
			} catch (NumberFormatException e) {
				// a malformed field keeps its default
			}
		}
	}
}
