/*
 * Turns epoch-millisecond timestamps into date-time text using the default locale and time zone;
 * both overloads of getFormatedDateTime pass through TimeStamp2Date.
 */
package cn.renrador.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

    @SuppressLint("SimpleDateFormat")
    public static String TimeStamp2Date(long timestamp,String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(new Date(timestamp));
    }

    public static String getFormatedDateTime(String timestampString) {
        // Empty or non-numeric text throws NumberFormatException.
        return getFormatedDateTime(Long.parseLong(timestampString));
    }

    public static String getFormatedDateTime(long timestamp) {
        // In a UTC zone, timestamp 0 gives "1970-01-01 00:00".
        return TimeStamp2Date(timestamp,"yyyy-MM-dd HH:mm");
    }

}
