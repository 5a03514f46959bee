// Stand-in for the iFlytek cloud semantics (not served): a small keyword table that turns a
// Chinese TV or air-conditioner command into the service and slots the SDK answers with.
// Slots: attr (开关, 频道, 音量, 静音, 主页, 菜单, 返回, 确定, 上/下/左/右, 温度, 制冷, 制热, 除湿,
// 自动, 送风, 扫风, 摆风, 风速), attrType ("Integer", "String" or "Object(digital)" with attrValue
// {"direct":"+"|"-","offset":n}), attrValue; a leading time gives "datetime" with either
// {"time":n,"unit":"SECOND"|"MINUTE"|"HOUR"} (in n units) or {"date":"yyyy-MM-dd",
// "time":"HH:mm:ss"} (China time), plus "repeat" ("1" for 每天, else "0").
// The user's own words, which the service learns from the app, are the rooms and brands of the
// devices the app has loaded: a room named in the sentence gives "room", a brand (its stored name
// or its Chinese name) gives "modifier", each as the app stores it.
package com.iflytek.cloud;

import com.renvolor.DeviceManager;
import com.renvolor.data.Program;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Understands the text on the device, synchronously in the calling thread and without a network
 * request, by keyword checks tried in a fixed order. The iFlytek service it imitates instead
 * understands text on its servers. A sentence that none of these checks matches gets rc 4 here.
 */
class SemanticTable {
	static final String SERVICE_AC = "airControl";
	static final String SERVICE_TV = "tvControl";

	private static final String NUM = "([0-9]+|[零一二两三四五六七八九十百]+)";
	private static final Pattern NUMBER = Pattern.compile(NUM);
	private static final Pattern RELATIVE_TIME = Pattern.compile(
			"^(半|" + NUM + ")个?(秒钟|秒|分钟|小时|钟头)(以)?后");
	private static final Pattern CLOCK_TIME = Pattern.compile(
			"^(每天|今天|明天|后天)?(凌晨|早上|早晨|上午|中午|下午|傍晚|晚上)?" + NUM + "(点|时)(半|" + NUM + "分?)?钟?");
	private static final Pattern ARROW = Pattern.compile("^(向|往)?(左|右|上|下)(边|移)?$");

	private static final String[] AC_MODES = { "制冷", "制热", "除湿", "送风" };

	static String understand(String text) {
		try {
			JSONObject result = new JSONObject();
			result.put("text", text);
			String t = text == null ? "" : text.replaceAll("[\\s\\p{P}]", "");

			JSONObject datetime = null;
			Matcher rel = RELATIVE_TIME.matcher(t);
			Matcher clock = CLOCK_TIME.matcher(t);
			if (rel.find()) {
				datetime = relativeTime(rel);
				t = t.substring(rel.end());
			} else if (clock.find() && clock.end() < t.length()) {
				datetime = clockTime(clock);
				t = t.substring(clock.end());
			}

			String service = null;
			if (t.contains("空调")) {
				service = SERVICE_AC;
			} else if (t.contains("电视") || t.toUpperCase(Locale.US).contains("TV")) {
				service = SERVICE_TV;
			}
			String rest = t.replace("空调", "").replace("电视机", "").replace("电视", "");

			JSONObject slots = new JSONObject();
			String kind = attribute(rest, slots);
			if (kind == null) {
				result.put("rc", 4);
				return result.toString();
			}
			if (service == null && !kind.isEmpty()) {
				service = kind;
			}
			userWords(t, slots);
			if (datetime != null) {
				datetime.put("repeat", text.contains("每天") ? "1" : "0");
				slots.put("datetime", datetime);
			}
			result.put("rc", 0);
			if (service != null) {
				result.put("service", service);
			}
			JSONObject semantic = new JSONObject();
			semantic.put("slots", slots);
			result.put("semantic", semantic);
			return result.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void userWords(String t, JSONObject slots) throws JSONException {
		if (DeviceManager.devices == null) {
			return;
		}
		for (Program device : DeviceManager.devices) {
			String room = device.getRoom(), brand = device.getBrand();
			if (!slots.has("room") && room != null && !room.isEmpty() && t.contains(room)) {
				slots.put("room", room);
			}
			if (!slots.has("modifier") && brand != null && !brand.isEmpty()
					&& (t.toUpperCase(Locale.US).contains(brand.toUpperCase(Locale.US)) || t.contains(DeviceManager.toDisplayName(brand)))) {
				slots.put("modifier", brand);
			}
		}
	}

	/**
	 * Fills attr/attrType/attrValue; returns the service the attribute belongs to ("" when it
	 * fits both), or null when nothing matches.
	 */
	private static String attribute(String t, JSONObject slots) throws JSONException {
		if (t.contains("扫风") && !(t.contains("停") || t.contains("关"))) {
			put(slots, "扫风", "String", "开");
			return SERVICE_AC;
		}
		if (t.contains("扫风") || t.contains("摆风") || t.contains("风向")) {
			boolean on = !(t.contains("停") || t.contains("关") || t.contains("固定"));
			put(slots, "摆风", "String", on ? "开" : "关");
			return SERVICE_AC;
		}
		if (t.contains("自动风") || t.contains("风速") || t.contains("风量") || t.contains("高风")
				|| t.contains("中风") || t.contains("低风") || t.contains("微风") || t.contains("强风")
				|| t.contains("大风") || t.contains("小风")) {
			String value;
			if (t.contains("自动风")) {
				value = "自动风";
			} else if (t.contains("中风")) {
				value = "中风";
			} else if (t.contains("高风") || t.contains("强风") || t.contains("大风") || up(t)) {
				value = "高风";
			} else {
				value = "低风";
			}
			put(slots, "风速", "String", value);
			return SERVICE_AC;
		}
		for (String mode : AC_MODES) {
			if (t.contains(mode)) {
				put(slots, mode, "String", mode);
				return SERVICE_AC;
			}
		}
		if (t.contains("自动")) {
			put(slots, "自动", "String", "自动");
			return SERVICE_AC;
		}
		if (t.contains("温度") || t.contains("度")) {
			digitalOrInteger(t, "温度", slots);
			return SERVICE_AC;
		}
		if (t.contains("频道") || t.contains("换台")) {
			if (t.contains("上一") || t.contains("前一")) {
				digital(slots, "频道", "-", number(t.replace("上一", "").replace("前一", "")));
			} else if (t.contains("下一") || t.contains("换台")) {
				digital(slots, "频道", "+", number(t.replace("下一", "")));
			} else {
				digitalOrInteger(t, "频道", slots);
			}
			return SERVICE_TV;
		}
		if (t.contains("静音")) {
			put(slots, "静音", "String", "静音");
			return SERVICE_TV;
		}
		if (t.contains("音量") || t.contains("声音")) {
			String dir = down(t) ? "-" : "+";
			digital(slots, "音量", dir, number(t));
			return SERVICE_TV;
		}
		if (t.contains("主页") || t.contains("首页")) {
			put(slots, "主页", "String", "主页");
			return SERVICE_TV;
		}
		if (t.contains("菜单")) {
			put(slots, "菜单", "String", "菜单");
			return SERVICE_TV;
		}
		if (t.contains("返回")) {
			put(slots, "返回", "String", "返回");
			return SERVICE_TV;
		}
		if (t.contains("确定") || t.contains("确认") || t.equalsIgnoreCase("OK")) {
			put(slots, "确定", "String", "确定");
			return SERVICE_TV;
		}
		Matcher arrow = ARROW.matcher(t);
		if (arrow.find()) {
			put(slots, arrow.group(2), "String", arrow.group(2));
			return SERVICE_TV;
		}
		if (t.contains("关闭") || t.contains("关掉") || t.contains("关上") || t.contains("关机")
				|| t.startsWith("关") || t.startsWith("把") && t.contains("关")) {
			put(slots, "开关", "String", "关");
			return "";
		}
		if (t.contains("打开") || t.contains("开启") || t.contains("开机") || t.startsWith("开")
				|| t.startsWith("把") && t.contains("开")) {
			put(slots, "开关", "String", "开");
			return "";
		}
		return null;
	}

	private static boolean up(String t) {
		return t.contains("高") || t.contains("升") || t.contains("加") || t.contains("大")
				|| t.contains("增");
	}

	private static boolean down(String t) {
		return t.contains("低") || t.contains("降") || t.contains("减") || t.contains("小");
	}

	/** "调到/设为 n" or a bare n is an Integer; up or down words make a step. */
	private static void digitalOrInteger(String t, String attr, JSONObject slots) throws JSONException {
		int n = number(t);
		boolean target = t.contains("到") || t.contains("为") || t.contains("成");
		if (n >= 0 && (target || !(up(t) || down(t)))) {
			put(slots, attr, "Integer", String.valueOf(n));
		} else if (down(t)) {
			digital(slots, attr, "-", n);
		} else {
			digital(slots, attr, "+", n);
		}
	}

	private static void digital(JSONObject slots, String attr, String direct, int offset)
			throws JSONException {
		JSONObject value = new JSONObject();
		value.put("direct", direct);
		if (offset > 0) {
			value.put("offset", String.valueOf(offset));
		}
		slots.put("attr", attr);
		slots.put("attrType", "Object(digital)");
		slots.put("attrValue", value);
	}

	private static void put(JSONObject slots, String attr, String type, String value)
			throws JSONException {
		slots.put("attr", attr);
		slots.put("attrType", type);
		slots.put("attrValue", value);
	}

	/** The first number in t (Arabic or Chinese numerals), or -1. */
	static int number(String t) {
		Matcher m = NUMBER.matcher(t);
		return m.find() ? parseNumber(m.group(1)) : -1;
	}

	static int parseNumber(String s) {
		if (s.matches("[0-9]+")) {
			return Integer.parseInt(s);
		}
		int total = 0;
		int cur = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int d = "零一二三四五六七八九".indexOf(c);
			if (c == '两') {
				d = 2;
			}
			if (d >= 0) {
				cur = d;
			} else if (c == '十') {
				total += (cur == 0 ? 1 : cur) * 10;
				cur = 0;
			} else if (c == '百') {
				total += (cur == 0 ? 1 : cur) * 100;
				cur = 0;
			}
		}
		return total + cur;
	}

	private static JSONObject relativeTime(Matcher m) throws JSONException {
		int n = "半".equals(m.group(1)) ? 30 : parseNumber(m.group(1));
		String unit = m.group(3);
		String u;
		if (unit.startsWith("秒")) {
			u = "SECOND";
		} else if (unit.startsWith("分")) {
			u = "MINUTE";
		} else if ("半".equals(m.group(1))) {
			u = "MINUTE";
		} else {
			u = "HOUR";
		}
		JSONObject datetime = new JSONObject();
		datetime.put("time", String.valueOf(n));
		datetime.put("unit", u);
		return datetime;
	}

	/** The next such clock time in China time: today, or tomorrow when it has passed. */
	private static JSONObject clockTime(Matcher m) throws JSONException {
		TimeZone china = TimeZone.getTimeZone("GMT+8:00");
		Calendar now = Calendar.getInstance(china);
		String day = m.group(1);
		String period = m.group(2);
		int hour = parseNumber(m.group(3));
		int minute = 0;
		if ("半".equals(m.group(5))) {
			minute = 30;
		} else if (m.group(6) != null) {
			minute = parseNumber(m.group(6));
		}
		if (period != null && hour < 12 && (period.equals("下午") || period.equals("傍晚")
				|| period.equals("晚上") || period.equals("中午") && hour < 11)) {
			hour += 12;
		}
		Calendar at = (Calendar) now.clone();
		at.set(Calendar.HOUR_OF_DAY, hour % 24);
		at.set(Calendar.MINUTE, minute % 60);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		if ("明天".equals(day)) {
			at.add(Calendar.DAY_OF_MONTH, 1);
		} else if ("后天".equals(day)) {
			at.add(Calendar.DAY_OF_MONTH, 2);
		} else if (!"今天".equals(day) && !at.after(now)) {
			at.add(Calendar.DAY_OF_MONTH, 1);
		}
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.US);
		date.setTimeZone(china);
		time.setTimeZone(china);
		JSONObject datetime = new JSONObject();
		datetime.put("date", date.format(at.getTime()));
		datetime.put("time", time.format(at.getTime()));
		return datetime;
	}
}
