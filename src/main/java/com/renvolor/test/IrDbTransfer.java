/*
 * Converts a folder of text remote-control key files into SQL INSERT scripts, or into a
 * device/brand/model folder tree of per-model .db files with PID counts, and also builds and
 * checks PID frequency logs. transferDbToSql first calls loadXmlMappings to fill the four static
 * lookup maps from IrBrand2.xml, IrKey.xml and a fixed key table. It then reads each record's Id,
 * Device, Brand and Model lines followed by its key lines, and normalizes key names through
 * normalizeKeyName and mapKeyName. Each key's code fields are split from its label and passed
 * through SqlTransfer.ButtonEntry before batched rows are written. DeviceManager.locale must be
 * set before any lower-casing lookup runs, and duplicateCount is shared between recreateFile and
 * the result.log written by transferDbToBp.
 */
package com.renvolor.test;

import android.annotation.SuppressLint;

import com.renvolor.DeviceManager;
import com.renvolor.data.remote.HttpRequestTask;
import com.renvolor.hardware.IrDataGen;
import com.renvolor.util.FileUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IrDbTransfer {

	/**
	 * Incremented by recreateFile each time it replaces an existing file; transferDbToBp writes
	 * the running total as duplicate_count at the end of result.log.
	 */
	static int duplicateCount = 0;// 重复文件个数
	/**
	 * These paths use Windows-style backslashes, and later code appends names to them with "\\" or
	 * with no separator at all. For example, sqlDbPath + "PIDS" gives a sibling folder named
	 * SQL_DBPIDS rather than a subfolder.
	 */
	static String prcDbPath = "D:\\android\\for_dana\\PRC_DB";
	static String sqlDbPath = "D:\\android\\for_dana\\SQL_DB";
	static String favoritesPath = "D:\\android\\for_dana\\Favorites\\";
	/**
	 * Keys are lower-cased pinyin and values are lower-cased ids; transferDbToSql later parses
	 * these ids with Integer.valueOf, so they must be decimal text.
	 */
	static Map<String, String> xmlPinyin_ID = new HashMap<String, String>();// IrBrand2.xml
	/**
	 * Same pinyin keys as xmlPinyin_ID, mapping to the brand name with its case kept.
	 */
	static Map<String, String> xmlPinyin_Name = new HashMap<String, String>();
	/**
	 * Keyed by the IrKey name with its case kept, so a lookup only hits when the case matches
	 * exactly.
	 */
	static Map<String, String> xmlName_ID = new HashMap<String, String>();// IrKey.xml
	/**
	 * Maps a normalized source key name, including "SHIFT ..." combinations, to an IrKey name that
	 * is then resolved through xmlName_ID. Filled with fixed entries in loadXmlMappings.
	 */
	static Map<String, String> bduKeyName_IRKeyName = new HashMap<String, String>();

	// 新建一个文件夹
	public static void makeDirectory(String destDirName) {
		// Failures are printed and never thrown, so callers carry on even when the folder could
		// not be made.
		try {
			File dir = new File(destDirName);
			FileUtils.createDirectory(dir);
			if (!dir.exists()) {
				System.out.println("Error create directory : " + destDirName);
			}
		} catch (Exception e) {
			System.out.println("Error create directory : " + destDirName);
		}
	}

	// 建立一个文件
	public static void recreateFile(String filePath) {
		try {
			File file = new File(filePath);
			// Deleting first means a later record with the same target path overwrites an earlier
			// one, and each overwrite is counted.
			if (file.exists()) {// 文件已存在的情况,删除已经存在的,并打一个计数
				duplicateCount++;
				file.delete();
			}
			FileUtils.createFile(file);
		} catch (Exception e) {
			System.out.println("Error create file : " + filePath);
		}
	}

	// 拷贝一个文件夹,底下所有的文件
	public static void copyDirectory(String srcDir, String destDir) {
		File dir = new File(destDir);
		if (!dir.exists()) {
			makeDirectory(destDir);
		}

		dir = new File(srcDir);
		// listFiles returns null when srcDir is missing or is not a folder; that case is reported
		// and nothing is copied.
		File[] files = dir.listFiles();
		if (files == null) {
			System.out.println("Warning : " + srcDir + " doesn't exist");
			return;
		}

		// Only the entries directly under srcDir are visited, each handed to copyFile with a
		// backslash-joined target path.
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String fileName = destDir + "\\" + file.getName();
			copyFile(file.getAbsolutePath(), fileName);
		}
	}

	// 拷贝一个文件
	public static void copyFile(String srcFileName, String destFileName) {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			File in_file = new File(srcFileName);
			// A missing source returns quietly, with nothing printed and no target created.
			if (!in_file.exists()) {
				return;
			}

			in = new FileInputStream(srcFileName);// 原始文件
			out = new FileOutputStream(destFileName);// 拷贝后文件

			byte[] buffer = new byte[1444];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Closing here and again in finally is harmless, because closing an already closed
			// file stream does nothing.
			out.close();
			in.close();
		} catch (Exception e) {
			System.out.println("\u5a75\u72ae\u57bc\u5a09\u6d9a\u7c94\u93be\ue1bc\u6625\u6fe1\u3085\u61ce\u7ead\ufffd\u95c1\u54c4\u6d26\u5b80\u6401\u5d35\u7023\ue1bd\u715b\u95b8\u5c7e\u788d\u942d\u6941\u7e5b\u9361\u612c\u7072\u6960\u70b4\u7465\u9853\u5978\u5d1f\u9853\u72ab\u6799\u95c2\u4f78\u61a1\u9368\u8dfa\ue703\u6d60\u5b2a\u6781\u95bf\u71c2\u62f7");
			e.printStackTrace();
		} finally {
			closeQuietly(out);
			closeQuietly(in);
		}
	}

	// 关闭流,忽略关闭时的异常
	private static void closeQuietly(Closeable c) {
		// Callers pass streams that may never have been opened, so null is accepted and ignored.
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 用于处理文件夹名及文件名
	public static String filterSpecChar2(String str) {
		// AUX is a reserved device name on Windows, so that exact name, compared case-sensitively,
		// becomes AUX2.
		if (str.equals("AUX"))
			return "AUX2";

		try {
			// Each block swaps one character for '_' by splitting and rejoining. String.split
			// drops trailing empty pieces, so "a b " becomes "a_b" while "a  b" becomes "a__b". If
			// a name is made only of that character, split returns an empty array and indexing it
			// throws; the catch prints the error and the partly filtered string is returned. For
			// example, "TV/AV" gives "TV_AV", and "A:B*" gives "A_B*" and then "A_B".
			if (str.contains(" ")) {
				String[] split_array = str.split(" ");
				str = split_array[0];
				for (int j = 1; j < split_array.length; j++) {
					str = str + "_" + split_array[j];
				}
			}
			if (str.contains("<")) {
				String[] split_array = str.split("<");
				str = split_array[0];
				for (int j = 1; j < split_array.length; j++) {
					str = str + "_" + split_array[j];
				}
			}
			if (str.contains("\"")) {
				String[] split_array = str.split("\"");
				str = split_array[0];
				for (int j = 1; j < split_array.length; j++) {
					str = str + "_" + split_array[j];
				}
			}
			if (str.contains("?")) {
				// '?' and '*' are regex metacharacters, so they are bracketed to be matched
				// literally.
				String[] split_array = str.split("[?]");
				str = split_array[0];
				for (int j = 1; j < split_array.length; j++) {
					str = str + "_" + split_array[j];
				}
			}
			if (str.contains("/")) {
				String[] split_array = str.split("/");
				str = split_array[0];
				for (int j = 1; j < split_array.length; j++) {
					str = str + "_" + split_array[j];
				}
			}
			// Runs when the name holds a backslash. Every backslash then becomes
			// '_', so "a\\b" becomes "a__b".
			if (str.contains("\\")) {
				String[] split_array = str.split("\\\\");
				str = split_array[0];
				for (int j = 1; j < split_array.length; j++) {
					str = str + "_" + split_array[j];
				}
			}
			if (str.contains(":")) {
				String[] split_array = str.split(":");
				str = split_array[0];
				for (int j = 1; j < split_array.length; j++) {
					str = str + "_" + split_array[j];
				}
			}
			if (str.contains("*")) {
				String[] split_array = str.split("[*]");
				str = split_array[0];
				for (int j = 1; j < split_array.length; j++) {
					str = str + "_" + split_array[j];
				}
			}
		} catch (Exception e) {
			System.out.println("Error : in the filterSpecChar(" + str + ")");
			e.printStackTrace();
		}

		return str;
	}

	public static String normalizeKeyName(String keyName) {
		// Only six names are rewritten: POW, AV, V+, V-, SUBT. and I+. Every other branch is
		// empty, so listed and unlisted names alike come back unchanged, and matches are exact and
		// case-sensitive. The result is the key used to look up bduKeyName_IRKeyName.
		if (keyName.equals("POW")) {
			keyName = "POWER";
		} else if (keyName.equals("1")) {
		} else if (keyName.equals("2")) {
		} else if (keyName.equals("3")) {
		} else if (keyName.equals("4")) {
		} else if (keyName.equals("5")) {
		} else if (keyName.equals("6")) {
		} else if (keyName.equals("7")) {
		} else if (keyName.equals("8")) {
		} else if (keyName.equals("9")) {
		} else if (keyName.equals("-/--")) {
		} else if (keyName.equals("0")) {
		} else if (keyName.equals("P/C")) {
		} else if (keyName.equals("AV")) {
			keyName = "INPUT";
		} else if (keyName.equals("UP")) {
		} else if (keyName.equals("LEFT")) {
		} else if (keyName.equals("OK")) {
		} else if (keyName.equals("RIGHT")) {
		} else if (keyName.equals("EXIT")) {
		} else if (keyName.equals("DOWN")) {
		} else if (keyName.equals("V+")) {
			keyName = "VOL+";
		} else if (keyName.equals("MENU")) {
		} else if (keyName.equals("CH+")) {
		} else if (keyName.equals("V-")) {
			keyName = "VOL-";
		} else if (keyName.equals("MUTE")) {
		} else if (keyName.equals("CH-")) {
		} else if (keyName.equals("SLEEP")) {
		} else if (keyName.equals("SUBT.")) {
			keyName = "SUBT";
		} else if (keyName.equals("EXPAND")) {
		} else if (keyName.equals("look_back")) {
		} else if (keyName.equals("SOUND")) {
		} else if (keyName.equals("PICTURE")) {
		} else if (keyName.equals("I+")) {
			keyName = "DISPLAY";
		}
		return keyName;
	}

	public static String mapKeyName(String keyName) {
		String originalName = keyName;
		// Tests run in order and the first match wins, so a contains test can take a label meant
		// for a later branch. For instance, anything holding "subt" returns SUBT before the "txt
		// expand" test is reached. "Sleep Timer" gives SLEEP, while an unmatched "Vol Up" falls
		// through and becomes "VOL UP".
		keyName = keyName.toLowerCase(DeviceManager.locale);
		if (keyName.equals("on/off")) {
			return "POWER";
		} else if (keyName.contains("guide -/--")) {
			return "-/--";
		} else if (keyName.equals("tv/av")) {
			return "INPUT";
		} else if (keyName.equals("input")) {
			return "INPUT";
		} else if (keyName.equals("ok enter")) {
			return "OK";
		} else if (keyName.equals("menu off")) {
			return "EXIT";
		} else if (keyName.equals("exit")) {
			return "EXIT";
		} else if (keyName.equals("return tv")) {
			return "RETURN";
		} else if (keyName.equals("returntv")) {
			return "RETURN";
		} else if (keyName.equals("volume+")) {
			return "VOL+";
		} else if (keyName.equals("menu")) {
			return "MENU";
		} else if (keyName.equals("chan.up")) {
			return "CH+";
		} else if (keyName.equals("volume-")) {
			return "VOL-";
		} else if (keyName.equals("audio off")) {
			return "MUTE";
		} else if (keyName.equals("mute")) {
			return "MUTE";
		} else if (keyName.equals("chan.down")) {
			return "CH-";
		} else if (keyName.equals("red")) {
			return "RED";
		} else if (keyName.equals("green")) {
			return "GREEN";
		} else if (keyName.equals("yellow")) {
			return "YELLOW";
		} else if (keyName.equals("blue")) {
			return "BLUE";
		} else if (keyName.equals("update")) {
			return "UPDATE";
		} else if (keyName.equals("reveal")) {
			return "REVEAL";
		} else if (keyName.equals("info")) {
			return "INFO";
		} else if (keyName.equals("home")) {
			return "HOME";
		} else if (keyName.equals("menu audio")) {
			return "SOUND";
		} else if (keyName.equals("menu video")) {
			return "PICTURE";
		} else if (keyName.equals("audio")) {
			return "SOUND";
		} else if (keyName.equals("video")) {
			return "PICTURE";
		} else if (keyName.equals("sleep timer")) {
			return "SLEEP";
		} else if (keyName.contains("fav p/c")) {
			return "P/C";
		} else if (keyName.contains("subt")) {
			return "SUBT";
		} else if (keyName.contains("txt expand")) {
			return "EXPAND";
		} else if (keyName.contains("txt stop")) {
			return "TEXT STOP";
		} else if (keyName.contains("16:9")) {
			return "16:9";
		} else if (keyName.contains("color-")) {
			return "COLOR-";
		} else if (keyName.contains("color+")) {
			return "COLOR+";
		} else if (keyName.contains("bright-")) {
			return "BRIGHT-";
		} else if (keyName.contains("bright+")) {
			return "BRIGHT+";
		} else if (keyName.contains("contrast-")) {
			return "CONTRAST-";
		} else if (keyName.contains("contrast+")) {
			return "CONTRST+";
		} else if (keyName.contains("audio-")) {
			return "AUDIO-";
		} else if (keyName.contains("audio+")) {
			return "AUDIO+";
		} else if (keyName.contains("tone-")) {
			return "TONE-";
		} else if (keyName.contains("tone+")) {
			return "TONE+";
		} else if (keyName.contains("echo-")) {
			return "ECHO-";
		} else if (keyName.contains("echo+")) {
			return "ECHO+";
		} else if (keyName.equals("play")) {
			return "PLAY";
		} else if (keyName.equals("pause")) {
			return "PAUSE";
		} else if (keyName.equals("stop")) {
			return "STOP";
		} else if (keyName.equals("next")) {
			return "NEXT";
		} else if (keyName.equals("prev.")) {
			return "PREV";
		} else if (keyName.equals("f.forward")) {
			return "FORWARD";
		} else if (keyName.equals("f.fwd")) {
			return "FORWARD";
		} else if (keyName.equals("f.adv")) {
			return "FORWARD";
		} else if (keyName.equals("rewind")) {
			return "REWIND";
		} else if (keyName.contains("guide pilot")) {
			return "GUIDE";
		} else if (keyName.equals("zoom")) {
			return "ZOOM";
		} else if (keyName.equals("back")) {
			// Returns the lower-case spelling that normalizeKeyName also leaves unchanged.
			return "look_back";
		} else if (keyName.equals("display")) {
			return "DISPLAY";
		} else if (keyName.equals("text")) {
			return "TEXT";
		}

		// The fallback upper-cases the caller's original text with Locale.US, not the lower-cased
		// copy.
		return originalName.toUpperCase(Locale.US);
	}

	// 收集第一个括号外逗号之后的位置
	public static int findTopLevelComma(String str) {
		// Tracks parenthesis depth so that commas inside "(...)" are ignored, and returns the
		// index just past the first comma at depth 0. For "(a,b),c" the comma at index 5 gives 6.
		// When there is no such comma it returns -1, which makes the callers' substring throw and
		// abandons the rest of that file.
		int depth = 0;

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '(') {
				depth += 1;
			} else if (c == ')') {
				depth -= 1;
			} else if (c == ',' && depth == 0) {
				return i + 1;
			}
		}

		return -1;
	}

	// 输入数据串中全是0
	public static boolean isAllZeros(String key) {
		// Spaces are allowed alongside zeros, so "00 00 " counts as all zeros, and so does the
		// empty string.
		for (int j = 0; j < key.length(); j++) {
			char key_char = key.charAt(j);
			if (key_char != '0' && key_char != ' ') {
				return false;
			}
		}

		return true;
	}

	public static void loadXmlMappings() {
		BufferedReader fs = null;
		try {
			File xmlFile = new File("G:\\workspace\\dev_workspace\\data\\nimbus_ir_data\\nimbus_data_final\\IrBrand2.xml");
			// The parser works line by line. It expects each <id> line to be followed at once by
			// its <name> line and then a <pinyin> line, and strips the CDATA wrapper by literal
			// replacement. If the file ends right after an <id> line, readLine returns null and
			// the NullPointerException is caught below.
			fs = new BufferedReader(new InputStreamReader(new FileInputStream(xmlFile)));
			//<id><![CDATA[acer]]></id>
			//<name><![CDATA[Acer]]></name>
			//<pinyin><![CDATA[Acer]]></pinyin>
			String line, id, name, pinyin;
			while ((line = fs.readLine()) != null) {
				if (line.contains("<id>")) {
					id = line.replace("<id><![CDATA[", "").replace("]]></id>", "").toLowerCase(DeviceManager.locale).trim();
					name = fs.readLine().replace("<name><![CDATA[", "").replace("]]></name>", "").trim();
					pinyin = fs.readLine().replace("<pinyin><![CDATA[", "").replace("]]></pinyin>", "").toLowerCase(DeviceManager.locale).trim();
					xmlPinyin_ID.put(pinyin, id);
					xmlPinyin_Name.put(pinyin, name);
				}
			}
			// The first reader is closed before the variable is reused, because the finally block
			// only sees the second reader.
			fs.close();

			//<id><![CDATA[power]]></id>
			//<name><![CDATA[Power]]></name>
			//<display_name><![CDATA[Power]]></display_name>			
			xmlFile = new File("G:\\workspace\\dev_workspace\\data\\nimbus_ir_data\\nimbus_data_final\\IrKey.xml");
			fs = new BufferedReader(new InputStreamReader(new FileInputStream(xmlFile)));
			while ((line = fs.readLine()) != null) {
				if (line.contains("<id>")) {
					id = line.replace("<id><![CDATA[", "").replace("]]></id>", "").toLowerCase(DeviceManager.locale).trim();
					name = fs.readLine().replace("<name><![CDATA[", "").replace("]]></name>", "").trim();
					// The display name is read only to move past its line; it is not stored.
					pinyin = fs.readLine().replace("<display_name><![CDATA[", "").replace("]]></display_name>", "").toLowerCase(DeviceManager.locale).trim();
					xmlName_ID.put(name, id);
				}
			}
		} catch (Exception e) {
			System.out.println("Error : in the transferDB proc");
			e.printStackTrace();
		} finally {
			closeQuietly(fs);
		}

		// This table is filled after the try/finally, so it is present even when both XML reads
		// failed. Every value must exist as a name in IrKey.xml, or the key-id lookup in
		// transferDbToSql passes null to Integer.valueOf and throws. Names such as "SHIFT V+"
		// reach this table as they are, because normalizeKeyName only rewrites whole names.
		bduKeyName_IRKeyName.put("POWER", "power");
		bduKeyName_IRKeyName.put("OK", "ok");
		bduKeyName_IRKeyName.put("MENU", "menu");
		bduKeyName_IRKeyName.put("MUTE", "mute");
		bduKeyName_IRKeyName.put("EXIT", "exit");
		bduKeyName_IRKeyName.put("LEFT", "navigate_left");
		bduKeyName_IRKeyName.put("RIGHT", "navigate_right");
		bduKeyName_IRKeyName.put("UP", "navigate_up");
		bduKeyName_IRKeyName.put("DOWN", "navigate_down");
		bduKeyName_IRKeyName.put("VOL+", "volume_up");
		bduKeyName_IRKeyName.put("VOL-", "volume_down");
		bduKeyName_IRKeyName.put("CH+", "channel_up");
		bduKeyName_IRKeyName.put("CH-", "channel_down");
		bduKeyName_IRKeyName.put("TV/AV", "tv/av");
		bduKeyName_IRKeyName.put("PLAY", "play");
		bduKeyName_IRKeyName.put("SET", "set");
		bduKeyName_IRKeyName.put("TV", "tv");
		bduKeyName_IRKeyName.put("BLUE", "blue");
		bduKeyName_IRKeyName.put("RED", "red");
		bduKeyName_IRKeyName.put("GREEN", "green");
		bduKeyName_IRKeyName.put("YELLOW", "yellow");
		bduKeyName_IRKeyName.put("STOP", "stop");
		bduKeyName_IRKeyName.put("PAGE-", "page up");
		bduKeyName_IRKeyName.put("PAGE+", "page down");
		bduKeyName_IRKeyName.put("RETURN", "return");
		bduKeyName_IRKeyName.put("DISPLAY", "display");
		bduKeyName_IRKeyName.put("PICTURE", "picture");
		bduKeyName_IRKeyName.put("SOUND", "sound");
		bduKeyName_IRKeyName.put("TEXT", "text");
		bduKeyName_IRKeyName.put("BACK", "back");
		bduKeyName_IRKeyName.put("EXPAND", "expand");
		bduKeyName_IRKeyName.put("SLEEP", "sleep");
		bduKeyName_IRKeyName.put("INFO", "info");
		bduKeyName_IRKeyName.put("-/--", "dot_dash");
		bduKeyName_IRKeyName.put("TV/DVD", "tv/dvd");

		bduKeyName_IRKeyName.put("INPUT", "input");
		bduKeyName_IRKeyName.put("TEXT STOP", "texthold");
		bduKeyName_IRKeyName.put("SUBT", "subtitle selection");
		bduKeyName_IRKeyName.put("P/C", "16:9/4:3");// FAV P/C / ASPECT 16:9
		bduKeyName_IRKeyName.put("TV/DTV", "tv/dtv");
		bduKeyName_IRKeyName.put("DIGITAL", "digital");

		bduKeyName_IRKeyName.put("SHIFT PICTURE", "color up");
		bduKeyName_IRKeyName.put("SHIFT SOUND", "color down");
		bduKeyName_IRKeyName.put("SHIFT GREEN", "nicam");
		bduKeyName_IRKeyName.put("SHIFT RED", "surround");
		bduKeyName_IRKeyName.put("SHIFT YELLOW", "level-");
		bduKeyName_IRKeyName.put("SHIFT BLUE", "level+");
		bduKeyName_IRKeyName.put("SHIFT CH+", "contrast+");
		bduKeyName_IRKeyName.put("SHIFT CH-", "contrast-");
		bduKeyName_IRKeyName.put("SHIFT MENU", "brightness+");
		bduKeyName_IRKeyName.put("SHIFT EXIT", "brightness-");
		bduKeyName_IRKeyName.put("SHIFT UPDATE", "audio-");
		bduKeyName_IRKeyName.put("SHIFT REVEAL", "audio+");
		bduKeyName_IRKeyName.put("SHIFT TEXT", "keystone-");
		bduKeyName_IRKeyName.put("SHIFT TEXT STOP", "keystone-");
		bduKeyName_IRKeyName.put("SHIFT INFO", "keystone+");
		bduKeyName_IRKeyName.put("SHIFT LEFT", "tune-");
		bduKeyName_IRKeyName.put("SHIFT RIGHT", "tune+");
		bduKeyName_IRKeyName.put("SHIFT TV/DTV", "overscan");
		bduKeyName_IRKeyName.put("SHIFT DOWN", "app store");
		bduKeyName_IRKeyName.put("SHIFT UP", "search");
		bduKeyName_IRKeyName.put("SHIFT P/C", "16:9");
		bduKeyName_IRKeyName.put("SHIFT -/--", "star");
		bduKeyName_IRKeyName.put("SHIFT 0", "view");
		bduKeyName_IRKeyName.put("SHIFT 1", "pip on");
		bduKeyName_IRKeyName.put("SHIFT 2", "swap");
		bduKeyName_IRKeyName.put("SHIFT 3", "image rotation");
		bduKeyName_IRKeyName.put("SHIFT 4", "still");
		bduKeyName_IRKeyName.put("SHIFT 5", "dim");
		bduKeyName_IRKeyName.put("SHIFT 6", "help");
		bduKeyName_IRKeyName.put("SHIFT 7", "view");
		bduKeyName_IRKeyName.put("SHIFT 8", "came");
		bduKeyName_IRKeyName.put("SHIFT 9", "clear");

		bduKeyName_IRKeyName.put("SHIFT V+", "input");
		bduKeyName_IRKeyName.put("SHIFT V-", "output");
		bduKeyName_IRKeyName.put("SHIFT AV", "av2");
		bduKeyName_IRKeyName.put("SHIFT BACK", "browse");
		bduKeyName_IRKeyName.put("SHIFT MUTE", "open/close");
		bduKeyName_IRKeyName.put("SHIFT I+", "display");
		bduKeyName_IRKeyName.put("SHIFT EXPAND", "game");
		bduKeyName_IRKeyName.put("SHIFT SLEEP", "system");
		bduKeyName_IRKeyName.put("SHIFT SUBT.", "timer on");
	}

	// 界卡编译器名称转换
	public static String mapChipName(String chipName) {
		// Maps a code string to a chip name. The "998" branch uses contains, so any code holding
		// those digits matches, and unknown codes are returned unchanged.
		if (chipName.equals("0043")) {
			chipName = "SAA3010 RC-5";
		} else if (chipName.equals("0051")) {
			chipName = "uPD6121G";
		} else if (chipName.equals("0176")) {
			chipName = "PHILIPS";
		} else if (chipName.equals("0106")) {
			chipName = "THOMSON RCT311";
		} else if (chipName.equals("0171")) {
			chipName = "LG3004/6C(33K)";
		} else if (chipName.equals("0255") || chipName.equals("0048")) {
			chipName = "TC9012F";
		} else if (chipName.equals("0186")) {
			chipName = "SAF1039";
		} else if (chipName.equals("0209")) {
			chipName = "M50560";
		} else if (chipName.equals("0007")) {
			chipName = "KONKA KK-Y261";
		} else if (chipName.equals("0005")) {
			chipName = "uPD6121F";
		} else if (chipName.equals("0313")) {
			chipName = "DVB/Pan 7051/SAMSUNG";
		} else if (chipName.contains("998")) {
			chipName = "TOPWAY-HDDVB";
		} else if (chipName.equals("0259")) {
			chipName = "PHILIPS RC-6";
		} else if (chipName.equals("0263")) {
			chipName = "DVB-40BIT";
		}
		return chipName;
	}

	// 将*.db 文件中的内容转换为 ir_* 表的 SQL 语句
	public static void transferDbToSql(String srcDirName, String destDirName) throws IOException {
		// Must run first, because the brand and key id lookups below read the static maps it
		// fills. Repeated calls only overwrite the same entries.
		loadXmlMappings();

		// Besides detecting repeats, the size of each map decides two things: whether a leading
		// comma is needed before the next row, and the next generated id, which is size + 1000000.
		Map<String, Integer> keyMap = new HashMap<String, Integer>();
		Map<String, Integer> deviceBrandMap = new HashMap<String, Integer>();
		Map<String, Integer> brandMap = new HashMap<String, Integer>();// 用来监测是否有重复的
		Map<String, Integer> remoterIdMap = new HashMap<String, Integer>();// 用来检测是否有重复的
		String filePath;
		FileWriter fwBrand = null, fwRemoter = null, fwKey = null, fwDeviceBrand = null, fwDevice = null, fwRemoterButton = null, fwChangedResult = null;
		try {
		// Each SQL file is truncated, gets one INSERT header, and then receives comma-separated
		// value tuples until the closing semicolon.
		fwBrand = new FileWriter(destDirName + "\\ir_brand.sql", false);
		fwBrand.write("INSERT INTO ir_brand(id, name, nameen, namezh) VALUES ");
		fwRemoter = new FileWriter(destDirName + "\\ir_remoter.sql", false);
		fwRemoter.write("INSERT INTO ir_remoter(id, device_type, frequency, ref_count) VALUES ");
		fwKey = new FileWriter(destDirName + "\\ir_key.sql", false);
		fwKey.write("INSERT INTO ir_key(id, name, nameen, namezh) VALUES ");
		fwDeviceBrand = new FileWriter(destDirName + "\\ir_device_brand.sql", false);
		fwDeviceBrand.write("INSERT INTO ir_device_brand(type, brand_id, ref_count) VALUES ");
		fwDevice = new FileWriter(destDirName + "\\ir_device.sql", false);
		fwDevice.write("INSERT INTO ir_device(type, brand_id, model, remoter_id, ref_count) VALUES ");
		fwRemoterButton = new FileWriter(destDirName + "\\ir_remoter_button.sql", false);
		fwRemoterButton.write("INSERT INTO ir_remoter_button(data_code, format, key_id, remoter_id) VALUES ");
		fwChangedResult = new FileWriter(destDirName + "\\changed_code.txt", false);

		File dir = new File(srcDirName);
		// If srcDirName is missing, files is null and the loop throws out of the method; the outer
		// finally still closes the writers.
		File[] files = dir.listFiles();
		// Rows per statement are counted down from 19999. The first row writes no comma, and when
		// the count passes below zero a new INSERT is started. That gives exactly 20000 rows per
		// statement.
		int button_batch_count = 19999;
		int device_batch_count = 19999;
		for (int i = 0; i < files.length; i++) {
			filePath = files[i].getAbsolutePath();
			if (filePath.endsWith(".swp")) {
				continue;
			}
			System.out.println("Now transfering db file : " + files[i].getAbsolutePath());
			if (!files[i].isFile()) {
				continue;
			}

			String line = "", universal = "";
			String[] value_split_array;
			BufferedReader fs = null;
			try {
				fs = new BufferedReader(new InputStreamReader(new FileInputStream(files[i]), "GB2312"));
				while ((line = fs.readLine()) != null) {
					// Skips "universal=" lines until the record's first line. A file ending here
					// makes the next split throw, which is caught per file.
					while (line.contains("universal=")) {
						universal = line.split("=")[1];
						line = fs.readLine();
					}

					// 1.读取 Id
					value_split_array = line.split("=");
					String remoterCode = value_split_array[1];

					// 2.读取 Device
					line = fs.readLine();
					value_split_array = line.split("=");
					if (value_split_array[1].equals("RTV")) {
						value_split_array[1] = "TV";
					}
					String deviceName = value_split_array[1];

					// 3.读取 Brand
					line = fs.readLine();
					value_split_array = line.split("=");
					// A brand holding both parentheses produces no remoter, brand or device rows.
					// Its key lines are still read, and any protocol conversions are logged, but
					// no button rows are written for it.
					Boolean isContainParentheses = false;// 表示是否含有()关联id
					if (value_split_array[1].contains("(") && value_split_array[1].contains(")")) {
						isContainParentheses = true;
					}
					String brandName = value_split_array[1];
					// Apostrophes are removed because the values are placed inside single-quoted
					// SQL literals; "O'Neil" becomes "ONeil".
					if (brandName.contains("'")) {
						String[] value_split_array2 = brandName.split("'");
						brandName = value_split_array2[0];
						for (int c = 1; c < value_split_array2.length; c++) {
							brandName += value_split_array2[c];
						}
					}

					// 4.读取 Model
					line = fs.readLine();
					value_split_array = line.split("=");
					String modelName = value_split_array[1];
					if (modelName.contains("'")) {
						String[] value_split_array2 = modelName.split("'");
						modelName = value_split_array2[0];
						for (int c = 1; c < value_split_array2.length; c++) {
							modelName += value_split_array2[c];
						}
					}
					// 去除汉字('中国移动')
					Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
					Matcher m = p.matcher(modelName);
					modelName = m.replaceAll("");

					boolean isSkipFollowKeys = false;
					if (remoterCode.equalsIgnoreCase("99668")) {
						isSkipFollowKeys = false;
					}

					// The id is the decimal code plus 1000000, so "68008" gives 1068008. A
					// non-numeric code throws and abandons the rest of the file. A code seen
					// before reuses its id and skips its keys, so each remoter's buttons are
					// written once.
					int remoterId = Integer.valueOf(remoterCode) + 1000000;
					if (remoterIdMap.containsKey(remoterCode)) {
						remoterId = remoterIdMap.get(remoterCode);
						isSkipFollowKeys = true;
					} else if (!isContainParentheses) {
						if (remoterIdMap.size() > 0) {
							fwRemoter.write(",");
						}
						fwRemoter.write("(" + remoterId + ",'" + deviceName + "'" + ",38000,0)");
						remoterIdMap.put(remoterCode, remoterId);
					} else {
						isSkipFollowKeys = true;
					}

					if (!isContainParentheses) {
						/*
						 * Process IrBrand.xml
						 */
						String pinyin = brandName.toLowerCase(DeviceManager.locale);
						// Brands found in IrBrand2.xml take the XML id and get no ir_brand row
						// here. Brands not found there get ids 1000000, 1000001 and so on, in
						// order of first appearance.
						int brandId = brandMap.size() + 1000000;
						if (xmlPinyin_ID.containsKey(pinyin)) {
							brandId = Integer.valueOf(xmlPinyin_ID.get(pinyin));
						} else if (brandMap.containsKey(brandName.replaceAll("[\u4E00-\u9FA5]", ""))) {
							brandName = brandName.replaceAll("[\u4E00-\u9FA5]", "");
							brandId = brandMap.get(brandName);
						} else if (!isContainParentheses) {
							// 去除汉字('中国移动'===>忽略)
							Pattern p3 = Pattern.compile("[\u4E00-\u9FA5]");
							Matcher m3 = p3.matcher(brandName);
							brandName = m3.replaceAll("");

							String brandNameTran = brandName;
							if (xmlPinyin_Name.containsKey(pinyin)) {
								brandNameTran = xmlPinyin_Name.get(pinyin);
							}

							if (brandMap.size() > 0) {
								fwBrand.write(",");
							}

							fwBrand.write("(" + brandId + ",'" + brandName + "'" + ",'" + brandName + "'" + ",'" + brandNameTran + "'" + ")");
							brandMap.put(brandName, brandId);
						}

						/*
						 * Process ir_device_brand and ir_device tables
						 * sql:ir_device(type, brand_id, model, remoter_id, ref_count)
						 */
						if (!deviceBrandMap.containsKey(deviceName + "##" + brandName)) {
							if (deviceBrandMap.size() > 0) {
								fwDeviceBrand.write(",");
							}

							fwDeviceBrand.write("('" + deviceName + "'" + "," + brandId + ","
									+ 1 + ")");
							deviceBrandMap.put(deviceName + "##" + brandName, deviceBrandMap
									.size());
						}

						if (device_batch_count < 0) {
							fwDevice.write(";\n");
							fwDevice.write("INSERT INTO ir_device (type, brand_id, model, remoter_id, ref_count) VALUES ");
							device_batch_count = 19999;
						}
						// A model longer than 64 characters is replaced by "ACME_" plus the
						// remoter id, for example "ACME_1068008".
						if (modelName.length() > 64) {
							modelName = "ACME_" + remoterId;
						}

						if (device_batch_count < 19999) {
							fwDevice.write(",");
						}
						fwDevice.write("('" + deviceName + "'" + "," + brandId + ",'"
								+ modelName + "'" + "," + remoterId + "," + 1 + ")");
						device_batch_count--;
					}

					// 处理连接下面的按键数据
					boolean isValidCode = true;// 全是0的code只保留一行
					int lines = 0;
					// Key lines run until end of file or the next "universal=" line. This loop
					// consumes that separator line, so the outer readLine then gets the next
					// record's Id line.
					while ((line = fs.readLine()) != null) {
						if (line.contains("Button's count")) {
							continue;
						}

						while (line.contains("universal=")) {
							universal = line.split("=")[1];
							break;
						}
						if (line.contains("universal=")) {
							break;
						}

						// A line ending in ',' has an empty last field, so text is appended to
						// make a label. The two SHIFT channel keys get fixed words, and the other
						// keys get their own name at the step after next.
						if (line.endsWith(",")) {// 按键中有逗号
							if (line.startsWith("SHIFT CH+")) {// 换台按键码中出现分割符","
								line = line + "Menu UP";
							} else if (line.startsWith("SHIFT CH-")) {
								line = line + "Menu DOWN";
							}
						}

						// A key line looks like NAME,FORMAT=PREFIX,CODE,...,LABEL. For
						// "POW,PID0051=(x,y),00,FF,On/Off", the name is POWER, the format is 0051,
						// and the fields after the first top-level comma are "00,FF,On/Off".
						String[] split_key_value = line.split("=");
						String keyName = normalizeKeyName(split_key_value[0].split(",")[0]);

						// 看按键是否以,结尾,是则keyName按键名参与同下面一块字符串
						if (line.endsWith(",")) {
							split_key_value[1] = split_key_value[1] + keyName;
						}

						int firstcomma = findTopLevelComma(split_key_value[1]);
						String format = split_key_value[0].split(",")[1].replace("PID", "");//有部分IR数据带有PID标志，过滤掉。
						split_key_value[1] = split_key_value[1].substring(firstcomma);
						String[] codes = split_key_value[1].split(",");
						// The last field is always treated as the label. Fields 1 to code_count-1
						// are scanned for the first one holding a non-hex character, and that
						// field and every field after it form the label. In the example, FF is
						// hex, so the label is "On/Off" (mapped to POWER) and the code is "00 FF".
						// For "00,FF,Aspect,16:9" the label is "Aspect,16:9", which maps to 16:9.
						// A hex-looking word such as "Fade" before the last field stays in the
						// code.
						int code_count = codes.length - 1;// 去第一个逗号后，实际code数量

						// With a single field, "null" is appended as the label, so for ["00"] the
						// code is "00" and the mapped label is NULL.
						if (code_count < 1) {
							String[] temp_codes = codes;
							codes = new String[temp_codes.length + 1];
							codes[0] = temp_codes[0];
							codes[1] = new String();
							codes[1] = "null";
							code_count = codes.length - 1;
						}
						int key_data_pos = code_count;//数据起始位

						// 解析字符串
						for (int k = 1; k < code_count; k++) {
							String k_code = codes[k];
							for (int l = 0; l < k_code.length(); l++) {
								char key_char = k_code.charAt(l);
								if ((key_char >= '0' && key_char <= '9') || (key_char >= 'a' && key_char <= 'f') || (key_char >= 'A' && key_char <= 'F')) {
									;
								} else {
									key_data_pos = k;//找到数据位起始点
									l = k_code.length();
								}
							}
							// Setting k to its limit leaves the scan at the first field holding a
							// non-hex character.
							if (key_data_pos < code_count) {
								k = code_count;
							}
						}

						String tempKeyName = "";
						for (int k = key_data_pos; k < code_count; k++) {
							tempKeyName += codes[k];
							tempKeyName += ",";
						}
						tempKeyName += codes[code_count];
						String mappedKeyName = mapKeyName(tempKeyName);// 本行数据完成拼合key

						// 拼code
						String code = new String();
						for (int k = 0; k < key_data_pos; k++) {
							code += codes[k] + " ";
						}
						code = code.trim();

						if (isAllZeros(code)) {
							if (isValidCode == false) {
								continue;
							} else {
								isValidCode = false;
							}
						}

						SqlTransfer.ButtonEntry entry = new SqlTransfer.ButtonEntry();
						entry.code = code;
						entry.protocol = format;
						// The code and protocol are read back from the entry after decodeProtocol.
						// A true result logs "protocol:oldCode:newCode" to changed_code.txt
						// whether or not the keys are skipped.
						Boolean isConverted = entry.decodeProtocol();
						String newCode = entry.code;
						String newProtocol = entry.protocol;
						if (isConverted == true) {//保存转换结果
							fwChangedResult.write(newProtocol + ":" + code + ":" + newCode + "\n");
						}

						if (isSkipFollowKeys == false) {//继续读取所有的按键
							// The key id is resolved in this order: the table lookup of the
							// normalized name, the table lookup of the mapped label, a direct
							// IrKey match of either name, and an id generated earlier in this run.
							// Failing all of these, a new ir_key row is written with the
							// normalized name as name and nameen and the mapped label as namezh.
							int keyId = keyMap.size() + 1000000;
							if (bduKeyName_IRKeyName.containsKey(keyName)) {
								String key = bduKeyName_IRKeyName.get(keyName);
								keyId = Integer.valueOf(xmlName_ID.get(key));
							} else if (bduKeyName_IRKeyName.containsKey(mappedKeyName)) {
								String key = bduKeyName_IRKeyName.get(mappedKeyName);
								keyId = Integer.valueOf(xmlName_ID.get(key));
							} else if (xmlName_ID.containsKey(keyName)) {
								keyId = Integer.valueOf(xmlName_ID.get(keyName));
							} else if (xmlName_ID.containsKey(mappedKeyName)) {
								keyId = Integer.valueOf(xmlName_ID.get(mappedKeyName));
							} else if (keyMap.containsKey(keyName)) {
								keyId = keyMap.get(keyName);
							} else {
								if (keyMap.size() > 0) {
									fwKey.write(",");
								}
								fwKey.write("(" + keyId + ",'" + keyName + "','" + keyName + "',"+ "'" + mappedKeyName + "'" + ")");
								keyMap.put(keyName, keyId);
							}

							if (button_batch_count < 0) {
								fwRemoterButton.write(";\n");
								fwRemoterButton.write("INSERT INTO ir_remoter_button(data_code, format, key_id, remoter_id) VALUES ");
								button_batch_count = 19999;
							}
							if (button_batch_count < 19999) {
								fwRemoterButton.write(",");
							}

							if (newProtocol.contains("GBS")) {
								Pattern p2 = Pattern.compile("[\u4E00-\u9FA5]");
								Matcher m2 = p2.matcher(newProtocol);
								newProtocol = m2.replaceAll("");//改动此处，会导致protocol跟上面ChangedResult不同。
							}
							fwRemoterButton.write("(" + "'" + newCode + "'" + ",'" + newProtocol + "'" + "," + keyId + "," + remoterId + ")");
							button_batch_count--;
						}

						lines++;
					}
				}
				fs.close();
			} catch (Exception e) {
				System.out.println("Error : in the transferDBtoSQL proc");
				e.printStackTrace();
			} finally {
				closeQuietly(fs);
			}
		}

		// A table that got no rows still ends with its INSERT header followed directly by the
		// semicolon.
		fwKey.write(";\n");
		fwBrand.write(";\n");
		fwRemoter.write(";\n");
		fwDeviceBrand.write(";\n");
		fwDevice.write(";\n");
		fwRemoterButton.write(";\n");
		fwKey.close();
		fwBrand.close();
		fwRemoter.close();
		fwDeviceBrand.close();
		fwDevice.close();
		fwRemoterButton.close();
		fwChangedResult.close();
		} finally {
			closeQuietly(fwKey);
			closeQuietly(fwBrand);
			closeQuietly(fwRemoter);
			closeQuietly(fwDeviceBrand);
			closeQuietly(fwDevice);
			closeQuietly(fwRemoterButton);
			closeQuietly(fwChangedResult);
		}
	}

	/**
	 * The assert lines check header field names only when the JVM runs with assertions enabled;
	 * otherwise they are skipped.
	 */
	@SuppressLint("Assert")
	public static void transferDbToBp(String srcDirName, String destinationDir) throws IOException {
		// Counts records by the PID of their first kept key line; the counts are written to
		// result.log at the end.
		Map<String, Integer> map = new HashMap<String, Integer>();
		String filePath;

		File dir = new File(srcDirName);
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			System.out.println("Now transfering db file : " + files[i].getAbsolutePath());
			if (!files[i].isFile()) {
				continue;
			}

			String line = "", universal = "";
			BufferedReader fs = null;
			FileWriter fw_db = null;
			try {
				String line2;
				String[] value_split_array;
				fs = new BufferedReader(new InputStreamReader(new FileInputStream(files[i])));
				while ((line = fs.readLine()) != null) {
					while (line.contains("universal=")) {
						universal = line.split("=")[1];
						line = fs.readLine();
					}

					// Output goes to destinationDir\Device\Brand\Model.db, with each part passed
					// through filterSpecChar2 and each folder created as it is reached.
					String bp_path = destinationDir;
					makeDirectory(bp_path);

					// 1.读取 Id
					value_split_array = line.split("=");
					assert value_split_array[0].contains("keymap");
					boolean is_invalid_code = true;
					// The flag stays true except for four listed Id values. Only when it is true
					// is a .db file written, though the record's keys are still read and counted
					// toward the PID tally.
					if (value_split_array[1].equals("88008") || value_split_array[1].equals("98008") || value_split_array[1].equals("89608") || value_split_array[1]
							.equals("99608")) {
						is_invalid_code = false;
					}
					String keymapCode = value_split_array[1];

					// 2.读取 Device
					line = fs.readLine();
					value_split_array = line.split("=");
					assert value_split_array[0].contains("Device");
					if (value_split_array[1].equals("RTV")) {
						value_split_array[1] = "TV";
					}
					bp_path = destinationDir + "\\" + filterSpecChar2(value_split_array[1]);
					String deviceName = value_split_array[1];
					makeDirectory(bp_path);

					// 3.读取 Brand
					line = fs.readLine();
					value_split_array = line.split("=");
					assert value_split_array[0].contains("Brand");
					bp_path = bp_path + "\\" + filterSpecChar2(value_split_array[1]);
					String brandName = value_split_array[1];
					makeDirectory(bp_path);

					// 4.读取 Model
					line = fs.readLine();
					value_split_array = line.split("=");
					assert value_split_array[0].contains("Model");
					bp_path = bp_path + "\\" + filterSpecChar2(value_split_array[1]) + ".db";
					String modelName = value_split_array[1];
					fw_db = null;
					if (is_invalid_code) {
						// recreateFile deletes any earlier file with the same path and counts the
						// duplicate, so the append writer starts on an empty file. The Id line
						// holds the last universal value seen, and Code holds the record's own Id.
						recreateFile(bp_path);
						File file = new File(bp_path);
						fw_db = new FileWriter(bp_path, true);
						fw_db.write("Id=" + universal + "\r\n");
						fw_db.write("Device=" + deviceName + "\r\n");
						fw_db.write("Brand=" + brandName + "\r\n");
						fw_db.write("Model=" + modelName + "\r\n");
						fw_db.write("Code=" + keymapCode + "\r\n");
					}

					// The PID is the key's format with its first three characters dropped, so
					// "PID0051" gives "0051". It is cleared when already counted, so only the
					// first .db for each PID is copied below.
					boolean first_button = true;// 只用第一个按键的pid做统计
					// 6.读取按键
					boolean is_invalid_keys = true;// 是否全0的code只添加一个在db中
					int keys_count = 0;// 作为有数code数量
					String pid = "";
					while ((line2 = fs.readLine()) != null) {
						if (line2.contains("Button's count")) {
							continue;
						}

						while (line2.contains("universal=")) {
							universal = line2.split("=")[1];
							break;
						}
						if (line2.contains("universal=")) {
							break;
						}

						value_split_array = line2.split("=");
						String[] still_split_array = value_split_array[0].split(",");

						// Builds "NAME,LABEL=PID " followed by each code field and a space. The
						// example key line becomes "POWER,POWER=0051 00 FF ".
						String key_name = normalizeKeyName(still_split_array[0]) + ",";

						int firstcomma = findTopLevelComma(value_split_array[1]);
						value_split_array[1] = value_split_array[1].substring(firstcomma);
						String[] value_split_array2 = value_split_array[1].split(",");
						int code_count = value_split_array2.length - 1;// 去第一个逗号后，实际code数量
						if (code_count < 1) {
							String[] temp_value_split_array2 = value_split_array2;
							value_split_array2 = new String[temp_value_split_array2.length + 1];
							value_split_array2[0] = temp_value_split_array2[0];
							value_split_array2[1] = new String();
							value_split_array2[1] = "null";
							code_count = value_split_array2.length - 1;
						}

						assert code_count > 1;
						// 解析字符串
						int value_pos = code_count;
						for (int k = 1; k < code_count; k++) {
							String k_code = value_split_array2[k];
							for (int l = 0; l < k_code.length(); l++) {
								char key_char = k_code.charAt(l);
								if ((key_char >= '0' && key_char <= '9') || (key_char >= 'a' && key_char <= 'f') || (key_char >= 'A' && key_char <= 'F')) {
									;
								} else {
									value_pos = k;
									l = k_code.length();
								}
							}
							if (value_pos < code_count) {
								k = code_count;
							}
						}

						String tempKeyName = "";
						for (int k = value_pos; k < code_count; k++) {
							tempKeyName += value_split_array2[k];
							tempKeyName += ",";
						}
						tempKeyName += value_split_array2[code_count];
						tempKeyName = mapKeyName(tempKeyName);
						key_name += tempKeyName;
						key_name += "=";

						String code = key_name + still_split_array[1].substring(3) + " ";
						// 存储code值
						String code_value = new String();
						for (int k = 0; k < value_pos; k++) {
							code_value += value_split_array2[k] + " ";
						}

						// As in transferDbToSql, only the first all-zero code in a record is kept.
						// Skipped lines are neither written nor counted.
						if (is_invalid_keys == false) {
							if (isAllZeros(code_value)) {
								continue;
							}
						} else {
							if (isAllZeros(code_value)) {
								is_invalid_keys = false;
							}
						}

						code += code_value;
						keys_count++;
						if (fw_db != null) {
							fw_db.write(code + "\r\n");
						}

						if (first_button == true) {
							pid = still_split_array[1].substring(3);
							Integer value = map.get(pid);
							if (null != value) {
								map.put(pid, value + 1);
								pid = "";
							} else {
								map.put(pid, 1);
							}
							first_button = false;
						}
					}

					if (null != fw_db) {
						fw_db.close();
						// Fewer than six kept keys is reported, but the file is kept.
						if (keys_count < 6) {
							System.out.println(bp_path + " is not valid\n");
						}

						// Only a PID seen for the first time is still non-empty here, so exactly
						// one model file per PID is copied into the PIDS folder as <pid>.db.
						if (pid.length() > 2) {
							String str = sqlDbPath + "PIDS";
							makeDirectory(str);
							copyFile(bp_path, str + "\\" + pid + ".db");
						}
					}
				}
				fs.close();
			} catch (Exception e) {
				System.out.println("Error : in the transferDB proc");
				e.printStackTrace();
			} finally {
				closeQuietly(fw_db);
				closeQuietly(fs);
			}
		}

		List<Map.Entry<String, Integer>> entryList = new ArrayList<Map.Entry<String, Integer>>(map.entrySet());
		// Sorts by count, highest first; subtraction cannot overflow for non-negative counts of
		// this size.
		Collections.sort(entryList, new Comparator<Object>() {
			@Override
			public int compare(Object arg0, Object arg1) {
				return compareEntries((Map.Entry<String, Integer>) arg0, (Map.Entry<String, Integer>) arg1);
			}

			public int compareEntries(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
				return (o2.getValue() - o1.getValue());
			}
		});

		int total_count = 0;
		// Opened in append mode, so repeated runs add to the same log. Each line is the entry's
		// key=value text, and the count after '=' is summed into total_count.
		FileWriter fw_db = new FileWriter(sqlDbPath + "result.log", true);
		for (int i = 0; i < entryList.size(); i++) {
			String s = entryList.get(i).toString();
			total_count += parseDecimal(s.split("=")[1]);
			fw_db.write(s + "\r\n");
		}
		fw_db.write("total_count=" + String.valueOf(total_count) + "\r\n");
		fw_db.write("duplicate_count=" + String.valueOf(duplicateCount) + "\r\n");
		fw_db.close();
	}

	// 解析十进制整数,可带一个前导符号,遇到非数字返回-1
	private static int parseDecimal(String value) {
		// Returns -1 on the first character that is not a digit, so "4a" gives -1. A '+' or '-' is
		// honoured only at index 0, so "+42" gives 42. The empty string and a lone "-" both give
		// 0, a real -1 cannot be told apart from an error, and values beyond the int range wrap.
		int res = -1;
		boolean negative = false;
		int result = 0;
		int digit = 0;

		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (i == 0 && c == '+') {
				continue;
			}
			if (i == 0 && c == '-') {
				negative = true;
			} else {
				digit = digitValue(c);
				if (digit < 0 || digit > 9) {
					return res;
				}
				result = result * 10 + digit;
			}
		}

		res = negative ? -result : result;

		return res;
	}

	/**
	 * Accepts ASCII digits only; digits from other scripts return -1.
	 */
	private static int digitValue(char c) {
		switch (c) {
		case '0':
			return 0;
		case '1':
			return 1;
		case '2':
			return 2;
		case '3':
			return 3;
		case '4':
			return 4;
		case '5':
			return 5;
		case '6':
			return 6;
		case '7':
			return 7;
		case '8':
			return 8;
		case '9':
			return 9;

		default:
			return -1;
		}
	}

	// TV,Panasonic,LED32C30A_68008.db
	public static void countStaticPids(String path) {
		Map<String, Integer> pid_map = new HashMap<String, Integer>();
		int total_count = 0;
		// Each type is appended to path directly, so path must end with a separator. A missing
		// type folder makes listFiles return null and throws out of the method.
		String types[] = { "TV", "DVD" };

		BufferedReader fs = null;
		for (int j = 0; j < types.length; j++) {
			File dir = new File(path + types[j]);
			File[] files = dir.listFiles();
			// Walks type folder, then brand subfolders, then files, matching the layout
			// transferDbToBp writes; loose files at the brand level are skipped.
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					continue;
				}

				File[] subFiles = files[i].listFiles();
				for (int k = 0; k < subFiles.length; k++) {
					if (!subFiles[k].isFile()) {
						continue;
					}

					// 1.读取 Id
					try {
						fs = new BufferedReader(new InputStreamReader(new FileInputStream(subFiles[k])));
						// Skips to the line after "Code=" and past any blank lines, then takes the
						// first four characters after '=' as the PID. From "POWER,POWER=0051 00 FF
						// " that gives "0051"; a shorter value throws, and the catch prints the
						// file path.
						String line = fs.readLine();
						if (null != line) {
							while (null != line) {
								if (line.contains("Code=")) {
									line = fs.readLine();
									break;
								}

								line = fs.readLine();
							}

							while (null != line) {
								if (!line.isEmpty()) {
									break;
								}

								line = fs.readLine();
							}

							if (null != line) {
								String[] value_split_array = line.split("=");
								String pid = value_split_array[1].substring(0, 4);
								Integer value = pid_map.get(pid);
								if (null != value) {
									pid_map.put(pid, value + 1);
								} else {
									pid_map.put(pid, 1);
								}
							}
						}

						fs.close();
					} catch (Exception e) {
						System.out.println("Error : in the staticPids proc");
						System.out.println(subFiles[k].getAbsolutePath());
						e.printStackTrace();
					} finally {
						closeQuietly(fs);
					}
				}
			}
		}

		List<Map.Entry<String, Integer>> entryList = new ArrayList<Map.Entry<String, Integer>>(pid_map.entrySet());
		Collections.sort(entryList, new Comparator<Object>() {
			@Override
			public int compare(Object arg0, Object arg1) {
				return compareEntries((Map.Entry<String, Integer>) arg0, (Map.Entry<String, Integer>) arg1);
			}

			public int compareEntries(Map.Entry<String, Integer> arg0, Map.Entry<String, Integer> arg1) {
				return (arg1.getValue() - arg0.getValue());
			}
		});

		try {
			// Unlike result.log, favorite.log is deleted first, so it holds only this run's
			// "pid=count" lines and the closing total_count line that checkFavoriteSupport stops
			// at.
			File file = new File(path + "favorite.log");
			if (file.exists()) {
				file.delete();
			}

			FileWriter fw_db;
			fw_db = new FileWriter(path + "favorite.log", true);
			for (int i = 0; i < entryList.size(); i++) {
				String s = entryList.get(i).toString();
				total_count += parseDecimal(s.split("=")[1]);
				fw_db.write(s + "\r\n");
			}
			fw_db.write("total_count=" + String.valueOf(total_count) + "\r\n");
			fw_db.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void downloadBrands(String srcRoot, String destRoot) {
		String serverUrl;
		String[] types = { "TV", "DVD" };
		String gb2312 = "gb2312";
		String action = "listBrands";
		String language = "ZH";
		for (int i = 0; i < types.length; i++) {
			// The request is made once for each of TV and DVD, and the URL is passed through
			// HttpRequestTask.resolveUrl before opening. Any response other than 200 is skipped
			// without a message.
			serverUrl = "http://203.0.113.10:8000/device.do?action=" + action + "&type=" + URLEncoder.encode(types[i]);
			serverUrl = serverUrl + "&language=" + URLEncoder.encode(language);
			HttpURLConnection brandConn = null;
			BufferedReader br = null;
			try {
				URL brandUrl = new URL(HttpRequestTask.resolveUrl(serverUrl));
				brandConn = (HttpURLConnection) brandUrl.openConnection();
				if (brandConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					String split = ",";
					InputStream is = brandConn.getInputStream();
					InputStreamReader isr = new InputStreamReader(is, gb2312);
					br = new BufferedReader(isr);
					String line;
					while ((line = br.readLine()) != null) {
						if (line.equalsIgnoreCase("")) {
							continue;
						}

						// Each non-empty line loses its first and last characters, is split on
						// commas, and each item loses its own outer characters. The part before
						// '/' is filtered into a folder name. For example, the item "abc/def"
						// copies srcRoot + "TV\abc" to destRoot + "TV\abc". An item shorter than
						// two characters throws StringIndexOutOfBoundsException, which is not
						// caught here.
						line = line.substring(1, line.length() - 1);
						String[] ss = line.split(split);
						for (int l = 0; l < ss.length; l++) {
							ss[l] = ss[l].substring(1, ss[l].length() - 1);
							String[] ss2 = ss[l].split("/");
							ss2[0] = filterSpecChar2(ss2[0]);
							copyDirectory(srcRoot + types[i] + "\\" + ss2[0], destRoot + types[i] + "\\" + ss2[0]);
						}
					}
				}
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				closeQuietly(br);
				if (brandConn != null) {
					brandConn.disconnect();
				}
			}
		}
	}

	public static void checkFavoriteSupport(String favoritePath) {
		FileWriter fw_db = null;
		BufferedReader fs = null;
		try {
			// The output is deleted first and then opened for append, so it always starts empty.
			File temp = new File(favoritePath + "favorite_new.log");
			if (temp.exists()) {
				temp.delete();
			}

			IrDataGen pGen = new IrDataGen();
			String line = "";
			File favorite_file = new File(favoritePath + "favorite.log");
			fw_db = new FileWriter(favoritePath + "favorite_new.log", true);

			fs = new BufferedReader(new InputStreamReader(new FileInputStream(favorite_file)));
			while ((line = fs.readLine()) != null) {
				if (line.contains("total")) {
					break;
				}

				// The PID before '=' is parsed as a decimal int, so "0051" is passed as 51. A
				// non-numeric PID throws NumberFormatException, which leaves the method, and the
				// finally block closes both files.
				int freqType = Integer.parseInt(line.split("=")[0]);
				if (pGen.isEncodingTypeSupported(freqType)) {
					// Lines shorter than 8 characters get an extra tab so the verdicts line up;
					// "0051=12" has 7 characters and gets two tabs.
					if (line.length() < 8) {
						fw_db.write((line + "\t\t-->   Supported ") + "\r\n");
					} else {
						fw_db.write((line + "\t-->   Supported ") + "\r\n");
					}
				} else {
					if (line.length() < 8) {
						fw_db.write((line + "\t\t-->   Unsupported !!!!!!!!!") + "\r\n");
					} else {
						fw_db.write((line + "\t-->   Unsupported !!!!!!!!!") + "\r\n");
					}
				}
			}
			fw_db.close();
		} catch (IOException e) {
			System.out.println("Error : the main proc of the patternGen");
			e.printStackTrace();
		} finally {
			closeQuietly(fs);
			closeQuietly(fw_db);
		}
	}

	// input PRC_DB and output SQL_DB and BP_DB
	public static void main(String[] args) throws IOException {
		// Outside the app no DeviceInfo publishes the locale that the name lookups lower-case
		// with, so the tool uses the JVM's.
		DeviceManager.locale = Locale.getDefault();
		// The first true flag in the order SQL, BP, favorites picks the single step that runs.
		// With both flags true, only the SQL conversion runs.
		Boolean isOuputSql = true;
		Boolean isOuputBp = true;
		if (isOuputSql) {
			System.out.println("---------- Begin transfer PRC_DB into SQL_DB ----------");
			IrDbTransfer.transferDbToSql(prcDbPath, sqlDbPath);
			System.out.println("---------- End transfer PRC_DB into SQL_DB ----------");
		} else if (isOuputBp) {
			System.out.println("---------- Begin transfer PRC_DB into BP_DB ----------");
			IrDbTransfer.transferDbToBp(prcDbPath, sqlDbPath);
			System.out.println("---------- End transfer PRC_DB into BP_DB ----------");
		} else {
			System.out.println("---------- Begin statics favoriate pids ----------");
			checkFavoriteSupport(favoritesPath);
			System.out.println("---------- End statics favoriate pids ----------");
		}
	}
}
