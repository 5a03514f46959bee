/*
 * Wraps one SharedPreferences file, either the named one or RemoteApp.PREFS_NAME, opened in
 * private mode from the RemoteApp instance. Writes use commit(), so each put blocks until the
 * value is stored. getDouble, getDoubleIfPresent and getBooleanValue read their values as strings,
 * and maps and lists are stored as JSON text.
 */
package com.renvolor.util;

import android.content.SharedPreferences;

import com.renvolor.app.RemoteApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.and.lib.util.SystemOut;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PreferenceStore
 * 首选项工具类
 */
public class PreferenceStore implements Serializable {
	private static final long serialVersionUID = -84467493379458106L;

	private SharedPreferences prefs;

	public PreferenceStore(String file) {
		this.prefs = RemoteApp.getInstance().getSharedPreferences(file, 0);
	}

	public PreferenceStore() {
		this.prefs = RemoteApp.getInstance().getSharedPreferences(RemoteApp.PREFS_NAME, 0);
	}

	/**
	 * 写String
	 * @param key
	 * @param value
	 */
	public void putString2(String key, String value) {
		this.prefs.edit().putString(key, value).commit();
	}

	public String getString(String key) {
		// A missing key reads as the empty string.
		String value = this.prefs.getString(key, "");
		return value;
	}

	/**
	 * 写Int
	 * @param key
	 * @param value
	 */
	public void putInt2(String key, int value) {
		this.prefs.edit().putInt(key, value).commit();
	}

	public int getInt(String key, int d) {
		return this.prefs.getInt(key, d);
	}

	/**
	 * 写long
	 * @param key
	 * @param value
	 */
	public void putLong2(String key, long value) {
		this.prefs.edit().putLong(key, value).commit();
	}

	public long getLong(String key, long d) {
		long retVal = this.prefs.getLong(key, d);
		return retVal;
	}

	public Double getDouble(String key) {
		String string = this.prefs.getString(key, null);
		Double doubleValue = null;
		try {
			// A missing key passes null, which makes parseDouble throw; the catch turns that, and
			// any text that does not parse, into a null result.
			doubleValue = Double.parseDouble(string);
		} catch (Exception e) {
		}
		return doubleValue;
	}

	public Boolean getBooleanValue(String key) {
		String string = this.prefs.getString(key, null);
		Boolean b = null;
		try {
			// parseBoolean does not throw and gives false for null or any text other than true
			// (case ignored), so a missing key yields false rather than null.
			b = Boolean.parseBoolean(string);
		} catch (Exception e) {

		}
		return b;
	}

	public Double getDoubleIfPresent(String key) {
		String string = this.prefs.getString(key, null);
		Double doubleValue = null;
		// Gives the same result as getDouble, but a missing key skips the parse instead of
		// throwing.
		if (string != null) {
			try {
				doubleValue = Double.parseDouble(string);
			} catch (Exception e) {
			}
		}
		return doubleValue;
	}

	public void putMap(String key, HashMap<String, String> map) {
		JSONObject job = new JSONObject(map);
		this.prefs.edit().putString(key, job.toString()).commit();
	}

	public HashMap<String, String> getMap(String key) {
		HashMap<String, String> map = new HashMap<String, String>();
		// A missing key reads as {} and gives an empty map, and text that does not parse also
		// gives an empty map. optString turns non-string JSON values into text.
		String jsonText = this.prefs.getString(key, "{}");
		JSONObject job = null;
		try {
			job = new JSONObject(jsonText);
		} catch (Exception e) {
			return map;
		}
		if (job != null) {
			Iterator iterator = job.keys();
			while (iterator.hasNext()) {
				String tmpKey = (String) iterator.next();
				String tmpValue = job.optString(tmpKey);
				map.put(tmpKey, tmpValue);
			}
		}
		return map;
	}

	/**
	 * 写布尔
	 * @param key
	 * @param value
	 */
	public void putBoolean2(String key, boolean value) {
		SystemOut.print("-----key----"+key+"-----bool----" +value);
		this.prefs.edit().putBoolean(key, value).commit();
	}

	public boolean getBoolean(String key) {
		// The value is read twice, once for the log line and once for the result.
		SystemOut.print("-----bool----"+this.prefs.getBoolean(key, false));
		return this.prefs.getBoolean(key, false);
	}

	public boolean getBooleanOrDefault(String key, boolean defalut) {
		return this.prefs.getBoolean(key, defalut);
	}

	/**
	 * 写JSONArray
	 * @param key
	 * @param value
	 */
	public void putJsonArray(String key, JSONArray value) {
		if (value != null) {
			String string = "";
			try {
				string = value.toString();
			} catch (OutOfMemoryError error) {
			}
			// If toString runs out of memory, the empty string is stored in place of the array.
			this.prefs.edit().putString(key, string).commit();
		}
	}

	public JSONArray getJsonArray(String key) {
		// The {} default is not a JSON array, so a missing key returns null here, as text that
		// does not parse does.
		String json = this.prefs.getString(key, "{}");
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(json);
		} catch (Exception e) {
		}
		return jsonArray;
	}

	public void putList(String key, List<String> list) {
		JSONArray job = new JSONArray(list);
		this.prefs.edit().putString(key, job.toString()).commit();
	}

	public ArrayList<String> getList(String key) {
		ArrayList<String> list = new ArrayList<String>();
		// With the {} default, a missing key fails to parse as an array and returns an empty list.
		String jsonText = this.prefs.getString(key, "{}");
		JSONArray job = null;
		try {
			job = new JSONArray(jsonText);
		} catch (Exception e) {
			return list;
		}
		if (job != null) {
			for (int i = 0; i < job.length(); i++) {
				list.add(job.optString(i));
			}
		}
		return list;
	}

	public void remove2(String key) {
		this.prefs.edit().remove(key).commit();
	}
}
