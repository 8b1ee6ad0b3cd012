/*
 * Holds shared string constants, so that code writing a key and code reading it use identical
 * text; the class has no state or behaviour of its own.
 */
package cn.renrador.file.symbol;

public class Keys {

    /**
     * Some values differ from their constant names: this one and KEY_SELECT_UP_FILE, whose value
     * lacks the KEY_ prefix. Refer to the constant, never to its name as text.
     */
    public static final String KEY_DEFAULT_SETTING = "KEY_ROBOT_PEN_FILE_SETTING";
    public static final String KEY_USER_FOLDER = "KEY_USER_FOLDER";
    public static final String KEY_IDENT = "KEY_IDENT";
    public static final String KEY_VALUE = "KEY_VALUE";
    public static final String KEY_TITLE = "KEY_TITLE";
    public static final String KEY_STATE = "KEY_STATE";
    public static final String KEY_PATH = "KEY_PATH";
    public static final String KEY_COUNT = "KEY_COUNT";
    public static final String KEY_PROGRESS = "KEY_PROGRESS";

    public static final String KEY_SELECT_UP_FILE = "SELECT_UP_FILE";

    public static final String KEY_SELECT_DOWN_FILE = "KEY_SELECT_DOWN_FILE";
    public static final String KEY_SETTING_FILE_AUTO_SYNC = "KEY_SETTING_FILE_AUTO_SYNC";


    /**
     * This holds a fully qualified class name as plain text, and each ACTION_ value shares the
     * "cn.renrador.file." prefix.
     */
    public static final String KEY_FILE_MANAGE_SERVICE_NAME = "cn.renrador.file.services.FileManageService";
    public static final String ACTION_SERVICE_SEND_UPLOAD_PROGRESS = "cn.renrador.file.SEND_UPLOAD_PROGRESS";
    public static final String ACTION_SERVICE_SEND_UPLOAD_COMPLETE = "cn.renrador.file.SEND_UPLOAD_COMPLETE";
    public static final String ACTION_SERVICE_SEND_UPLOAD_ERROR = "cn.renrador.file.SEND_UPLOAD_ERROR";
    public static final String ACTION_SERVICE_SEND_TASK_END = "cn.renrador.file.SEND_TASK_END";

}
