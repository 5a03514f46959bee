package com.renvolor.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Sorts strings in Chinese collation order (pinyin for Chinese characters).
 */
public class ChineseSorter {
	private static ChineseSorter instance = null;

	private final Collator collator = Collator.getInstance(Locale.CHINA);

	public static synchronized ChineseSorter getInstance() {
		if (instance == null) {
			instance = new ChineseSorter();
		}
		return instance;
	}

	/**
	 * Returns a sorted copy; the given list is not changed. A null list gives an empty list.
	 */
	public List<String> sort(List<String> items) {
		List<String> sorted = new ArrayList<String>();
		if (items != null) {
			sorted.addAll(items);
		}
		Collections.sort(sorted, collator);
		return sorted;
	}
}
