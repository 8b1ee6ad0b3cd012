package cn.renrador.core;

public final class R {
    public static final class attr {
    }

    public static final class color {
        public static int renrador_bg_note = 2130968576;
        public static int renrador_focus = 2130968577;
        public static int renrador_main = 2130968578;
    }

    public static final class drawable {
        public static int ic_pen = 2130837504;
        public static int ic_pen_down = 2130837505;
        public static int ic_pen_water = 2130837506;
        public static int ic_pen_water_down = 2130837507;
        public static int ic_pencil = 2130837508;
        public static int ic_pencil_down = 2130837509;
    }

    public static final class id {
        public static int editText = 2131099648;
        public static int msgText = 2131099650;
        public static int suffixText = 2131099649;
    }

    public static final class layout {
        public static int renrador_alert_rename = 2130903040;
    }

    public static final class string {
        public static int renrador_but_confirm = 2131034112;
        public static int renrador_but_confirm_ext = 2131034113;
        public static int renrador_coding = 2131034114;
        public static int renrador_downloading = 2131034115;
        public static int renrador_note_tmp = 2131034116;
        public static int renrador_permission_request = 2131034117;
        public static int renrador_record_complete = 2131034118;
        public static int renrador_record_resistance = 2131034119;
        public static int renrador_record_start_error = 2131034120;
        public static int renrador_remote_upload_image = 2131034121;
        public static int renrador_saving = 2131034122;
    }
}
