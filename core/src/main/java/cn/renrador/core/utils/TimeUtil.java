/*
 * Formats epoch-millisecond timestamps as local date-time text; both getFormatedDateTime overloads
 * end in TimeStamp2Date with the fixed pattern yyyy-MM-dd HH:mm.
 */
package cn.renrador.core.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
	@SuppressLint("SimpleDateFormat")
	public static String TimeStamp2Date(long timestampL, String pattern){
		// A new formatter is built on each call and uses the default locale and time zone.
		return new SimpleDateFormat(pattern).format(new Date(timestampL));
	}
	public static String  getFormatedDateTime(String timeStampString) {
		// Throws NumberFormatException on null or non-numeric input.
		long timestamp = Long.parseLong(timeStampString);
		return getFormatedDateTime(timestamp);
	}
	public static String  getFormatedDateTime(long timeStamp) {
		return TimeStamp2Date(timeStamp, "yyyy-MM-dd HH:mm");
	}
}
