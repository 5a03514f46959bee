// Stand-in for the Kookong SDK's JSON helper (not served): fills a new object's public fields
// from the same-named keys of a JSON object text (org.json).
package com.hzy.tvmao.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class JSONUtil {

	public static <T> T readValue(Class<T> type, String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		T value;
		try {
			value = type.newInstance();
		} catch (Exception e) {
			throw new JSONException("cannot create " + type.getName() + ": " + e);
		}
		for (Field field : type.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) || !object.has(field.getName())) {
				continue;
			}
			try {
				Class<?> t = field.getType();
				String name = field.getName();
				if (t == int.class || t == Integer.class) {
					field.set(value, object.getInt(name));
				} else if (t == long.class || t == Long.class) {
					field.set(value, object.getLong(name));
				} else if (t == boolean.class || t == Boolean.class) {
					field.set(value, object.getBoolean(name));
				} else if (t == double.class || t == Double.class) {
					field.set(value, object.getDouble(name));
				} else if (t == String.class) {
					field.set(value, object.getString(name));
				} else {
					field.set(value, object.get(name));
				}
			} catch (IllegalAccessException | IllegalArgumentException e) {
				throw new JSONException("field " + field.getName() + ": " + e);
			}
		}
		return value;
	}
}
