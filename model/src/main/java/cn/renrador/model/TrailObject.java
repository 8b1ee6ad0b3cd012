/*
 * Carries one remote drawing point parsed from JSON, plus the fields the receiver fills in
 * afterwards.
 */
package cn.renrador.model;

import org.json.JSONObject;

/**
 * 远程笔迹点: one point of a drawing message, {"x":..,"y":..,"w":..} in scene units. The receiver
 * sets key, page, color and isDown from the message.
 */
public class TrailObject {
    public static final String TAG = TrailObject.class.getSimpleName();

    public String key;
    public float x;
    public float y;
    public float w;
    public int page;
    public int color;
    public boolean isDown;

    public TrailObject() {
    }

    public TrailObject(JSONObject point) {
        // optDouble falls back to 0 when a key is absent or not a number, so a partial point still
        // builds.
        x = (float) point.optDouble("x", 0);
        y = (float) point.optDouble("y", 0);
        w = (float) point.optDouble("w", 0);
    }
}
