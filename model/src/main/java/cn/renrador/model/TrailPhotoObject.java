/*
 * Carries the file key and bucket of a remote photo, read from JSON, plus the page and color set
 * by the receiver.
 */
package cn.renrador.model;

import org.json.JSONObject;

/**
 * 远程图片: the photo or background of a drawing message, {"k": file key, "b": bucket}. The
 * receiver sets page and color from the message.
 */
public class TrailPhotoObject {
    public String k;
    public String b;
    public int page;
    public int color;

    public TrailPhotoObject(JSONObject photo) {
        // Absent keys leave k and b null, because null is the fallback passed to optString.
        k = photo.optString("k", null);
        b = photo.optString("b", null);
    }
}
