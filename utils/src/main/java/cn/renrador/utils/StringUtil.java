package cn.renrador.utils;

import android.util.Base64;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Bytes as upper-case hex pairs separated by single spaces, e.g. "AA 01 FF".
     */
    public static String byte2String(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", data[i] & 0xFF));
        }
        return builder.toString();
    }

    /**
     * URL-safe Base64 as Qiniu uses it: '-' and '_' for '+' and '/', padding kept, no line breaks.
     */
    public static String base64_urlsafe_encode(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }

}
