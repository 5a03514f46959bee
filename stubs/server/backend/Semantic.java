// Stand-in for the app's backend (not served): the semantic service behind RUYI_URL /v1/message,
// answering the intent and slots of a sentence from the seed's keyword table.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds in the sentence a device word (service), a room, and the first attribute word of the
 * table. Attributes marked "number" take a number from the sentence (digits or Chinese numerals):
 * with a rise/fall word it is relative ("+n"/"-n", attrType "Object(digital)"), without one it is
 * the value to set (attrType "Integer"). The answer is the intents form that the app's
 * IntentParser reads: result.intents[0].parameters.
 */
class Semantic {
	private final Map<String, Object> table;

	Semantic(Map<String, Object> table) {
		this.table = table;
	}

	Map<String, Object> answer(String query) {
		String text = query == null ? "" : query.trim();
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		String deviceWord = null;
		for (Map.Entry<String, Object> e : Json.object(table.get("services")).entrySet()) {
			if (text.contains(e.getKey())) {
				parameters.put("service", Json.string(e.getValue()));
				deviceWord = e.getKey();
				break;
			}
		}
		String intent = null;
		for (Object o : Json.array(table.get("attrs"))) {
			Map<String, Object> attr = Json.object(o);
			String word = Json.string(attr.get("word"));
			if (!text.contains(word)) {
				continue;
			}
			String name = Json.string(attr.get("attr"));
			parameters.put("attr", name);
			if ("true".equals(Json.string(attr.get("number")))) {
				String rest = text.substring(text.indexOf(word) + word.length());
				Integer number = number(text);
				int sign = direction(rest.isEmpty() ? text : rest);
				if (sign != 0) {
					parameters.put("attrValue", (sign > 0 ? "+" : "-") + (number == null ? 1 : number.intValue()));
					parameters.put("attrType", "Object(digital)");
				} else if (number != null) {
					parameters.put("attrValue", String.valueOf(number));
					parameters.put("attrType", "Integer");
				} else {
					parameters.remove("attr");
					continue;
				}
			} else if (attr.containsKey("attrValue")) {
				parameters.put("attrValue", Json.string(attr.get("attrValue")));
			}
			if ("开关".equals(name)) {
				intent = ("开".equals(parameters.get("attrValue")) ? "打开" : "关闭");
			} else {
				intent = "操控";
			}
			break;
		}
		for (Object room : Json.array(table.get("rooms"))) {
			if (text.contains(Json.string(room))) {
				parameters.put("room", Json.string(room));
				break;
			}
		}
		Map<String, Object> first = new LinkedHashMap<String, Object>();
		boolean understood = intent != null && deviceWord != null;
		first.put("name", understood ? intent + deviceWord : "unknown");
		first.put("action", understood ? (intent.equals("操控") ? "control" : "switch") : "none");
		first.put("parameters", understood ? parameters : new LinkedHashMap<String, Object>());
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("text", understood ? "好的" : "没有听懂");
		first.put("result", result);
		List<Object> intents = new ArrayList<Object>();
		intents.add(first);
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("intents", intents);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("code", Integer.valueOf(0));
		answer.put("msg", "success");
		answer.put("query", text);
		answer.put("result", body);
		return answer;
	}

	/** +1 for a rise word, -1 for a fall word, 0 for none (first found wins). */
	private int direction(String text) {
		int best = -1;
		int sign = 0;
		for (Object o : Json.array(table.get("up"))) {
			int at = text.indexOf(Json.string(o));
			if (at >= 0 && (best < 0 || at < best)) {
				best = at;
				sign = 1;
			}
		}
		for (Object o : Json.array(table.get("down"))) {
			int at = text.indexOf(Json.string(o));
			if (at >= 0 && (best < 0 || at < best)) {
				best = at;
				sign = -1;
			}
		}
		return sign;
	}

	private static final String DIGITS = "零一二三四五六七八九";

	/** The first number in the text: Arabic digits, or Chinese numerals up to 99 (e.g. 二十六). */
	static Integer number(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				int end = i;
				while (end < text.length() && Character.isDigit(text.charAt(end))) {
					end++;
				}
				return Integer.valueOf(text.substring(i, end));
			}
			if (DIGITS.indexOf(c) >= 0 || c == '十' || c == '两') {
				int value = 0;
				int current = 0;
				int end = i;
				while (end < text.length()) {
					char d = text.charAt(end);
					if (d == '两') {
						current = 2;
					} else if (DIGITS.indexOf(d) >= 0) {
						current = DIGITS.indexOf(d);
					} else if (d == '十') {
						value += (current == 0 ? 1 : current) * 10;
						current = 0;
					} else {
						break;
					}
					end++;
				}
				return Integer.valueOf(value + current);
			}
		}
		return null;
	}
}
