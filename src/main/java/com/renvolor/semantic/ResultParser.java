/*
 * Turns a JSON string into nested maps and lists, then flattens such a map into string slots for
 * one semantic result. The output of parseJsonToMap is the input extractSlots reads: top-level
 * strings are copied and only the semantic object's slots are unpacked.
 */
package com.renvolor.semantic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultParser {

	/**
	 * 解析Json，返回map
	 */
	public static Map<String, Object> parseJsonToMap(String json) {
		Map<String, Object> map = new HashMap<String, Object>();
		// If parsing fails, the empty object stays, so malformed text yields an empty map.
		JSONObject jobj = new JSONObject();
		try {
			jobj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Iterator<?> it = jobj.keys();
		while (it.hasNext()) {
			Object list = new Object();
			String key = (String) it.next();
			try {
				list = jobj.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Arrays become lists. Each object element is re-serialised and parsed recursively;
			// other elements (strings, numbers) are kept as they are.
			if (list instanceof JSONArray) {
				List<Object> list2 = new ArrayList<Object>();
				for (int i = 0; i < ((JSONArray) list).length(); i++) {
					try {
						Object item = ((JSONArray) list).get(i);
						// An array nested directly in an array stays a JSONArray; only object
						// elements are converted.
						list2.add(item instanceof JSONObject ? parseJsonToMap(item.toString()) : item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				map.put(key, list2);
			} else if (list instanceof JSONObject) {
				map.put(key, parseJsonToMap(list.toString()));
			} else {
				map.put(key, list);
			}
		}
		return map;
	}

	/**
	 * @从result抽取槽信息
	 * @return 若请求失败/请求结果有多条，不解析，返回null
	 * 
	 */
	public static Map<String, String> extractSlots(Map<String, Object> map) {
		Map<String, String> slotMap = null;
		
		// 失败或有多条结果，不解析
		if ((map.get("rc") != null && Integer.valueOf(String.valueOf(map
				.get("rc"))) != 0) || map.get("moreResults") != null)
			return null;

		// Reached only when rc is absent or reads as 0 and no moreResults entry exists; e.g. rc 4
		// returns null above.
		slotMap = new HashMap<String, String>();
		for (String key : map.keySet()) {
			// Only String values are copied, so numbers such as rc are left out of the slots.
			if (map.get(key) instanceof String) {
				slotMap.put(key, String.valueOf(map.get(key)));
			} else if (map.get(key) instanceof Map) {
				if (!key.equals("semantic"))
					continue;
				Map<String, Object> semantic = (Map<String, Object>) map
						.get(key);
				Map<String, Object> slots = (Map<String, Object>) semantic
						.get("slots");
				if (slots == null)
					continue;
				for (String slotKey : slots.keySet()) {
					if (slots.get(slotKey) instanceof String) {
						slotMap.put(slotKey,
								String.valueOf(slots.get(slotKey)));
					} else if (slots.get(slotKey) instanceof Map) {
						// Keys inside location and datetime are added without a prefix and may
						// collide with other slots of the same name, the later put winning.
						if (slotKey.equals("location")
								|| slotKey.equals("datetime")) {
							for (String locationKey : ((Map<String, Object>) slots
									.get(slotKey)).keySet()) {
								slotMap.put(
										locationKey,
										String.valueOf(((Map<String, Object>) slots
												.get(slotKey)).get(locationKey)));
							}
						} else if (slotKey.equals("attrValue")) {
							// attrValue keeps the map's toString text; other map-valued slots and
							// list slots are dropped.
							slotMap.put(slotKey, slots.get(slotKey).toString());
						}
					}
				}
			}
		}
		return slotMap;
	}

}
