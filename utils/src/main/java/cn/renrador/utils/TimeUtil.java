package cn.renrador.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

    @SuppressLint("SimpleDateFormat")
    public static String TimeStamp2Date(long timestamp,String formats) {
        SimpleDateFormat format = new SimpleDateFormat(formats);
        // Timestamp is milliseconds since the epoch, shown in the default time zone.
        Date date = new Date(timestamp);
        return format.format(date);
    }

    public static String getFormatedDateTime(String timestampString) {
        // Null or non-numeric input throws NumberFormatException.
        return getFormatedDateTime(Long.parseLong(timestampString));
    }

    public static String getFormatedDateTime(long timestamp) {
        return TimeStamp2Date(timestamp,"yyyy-MM-dd HH:mm");
    }

}
