package com.renvolor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time text forms: "yyyy-MM-dd HH:mm:ss" for the server and for display.
 */
public class DateUtil {
	private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String TIMESTAMP_PATTERN = "yyyyMMddHHmmss";

	/**
	 * Turns a 14-digit "yyyyMMddHHmmss" stamp into "yyyy-MM-dd HH:mm:ss". Text that does not parse
	 * is returned unchanged.
	 */
	public static String formatTimestamp(String timestamp) {
		if (timestamp == null) {
			return null;
		}
		SimpleDateFormat in = new SimpleDateFormat(TIMESTAMP_PATTERN, Locale.US);
		in.setLenient(false);
		try {
			Date date = in.parse(timestamp);
			return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).format(date);
		} catch (ParseException e) {
			return timestamp;
		}
	}

	public static String formatDateTime(Calendar time) {
		return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).format(time.getTime());
	}
}
