/*
 * Gives each install a stable random user key kept in private preferences.
 */
package cn.renrador.file.coursevideo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MockUser {
    public static String getUserKey(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("KEY_ROBOT_PEN_FILE_SETTING", context.MODE_PRIVATE);
        String key = preferences.getString("KEY_USER_FOLDER", null);
        // On the first call only, a new UUID is written with commit, which saves it before
        // returning, so later calls read the same key back.
        if (key == null) {
            key = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("KEY_USER_FOLDER", key);
            editor.commit();
        }
        return key;
    }
}
