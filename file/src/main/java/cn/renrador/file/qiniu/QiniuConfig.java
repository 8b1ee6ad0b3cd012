/*
 * Builds Qiniu credentials from settings. Upload tokens take the form AK:sign:encodedPolicy, where
 * the policy JSON holds a bucket or bucket:key scope, a deadline one hour ahead and, for
 * uploadToken, insertOnly. getTokenUrl signs the whole download URL, expiry included.
 * tokenUrl2FileKey goes the other way and accepts only URLs whose token starts with the current
 * access key. Every signature comes from sign, an HMAC-SHA1 keyed with the secret key, so a
 * changed secretKey property changes every token made afterwards.
 */
package cn.renrador.file.qiniu;

import android.net.Uri;

import cn.renrador.utils.StringUtil;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Qiniu account settings, upload tokens and download URLs.
 * The keys and each bucket's download domain are settings (system properties):
 * renrador.qiniu.accessKey, renrador.qiniu.secretKey, renrador.qiniu.videoShareKey and
 * renrador.qiniu.domain.&lt;bucket&gt; (default http://&lt;bucket&gt;.qiniudn.com).
 */
public class QiniuConfig {
    /**
     * Tokens and download URLs are valid for one hour.
     */
    private static final long EXPIRES_SECONDS = 3600;

    /**
     * Shared secret of the course-video share URL (the pwd MD5 in Qiniu.getVideoUrl).
     */
    public static final String VIDEO_SHARE_KEY = System.getProperty("renrador.qiniu.videoShareKey", "renrador-video-share-key");

    /**
     * Read on each call, unlike VIDEO_SHARE_KEY, which is fixed when the class loads, so a changed
     * property affects the very next token or URL.
     */
    private static String accessKey() {
        return System.getProperty("renrador.qiniu.accessKey", "renrador-qiniu-access-key");
    }

    private static String secretKey() {
        return System.getProperty("renrador.qiniu.secretKey", "renrador-qiniu-secret-key");
    }

    private static String domain(String bucket) {
        return System.getProperty("renrador.qiniu.domain." + bucket, "http://" + bucket + ".qiniudn.com");
    }

    /**
     * Insert-only upload token for key: an existing key gives Qiniu's 614 "file exists".
     */
    public static String uploadToken(String bucket, String key) {
        return uploadToken(bucket, key, true);
    }

    /**
     * Upload token that may overwrite key.
     */
    public static String uploadToken2(String bucket, String key) {
        return uploadToken(bucket, key, false);
    }

    private static String uploadToken(String bucket, String key, boolean insertOnly) {
        JSONObject policy = new JSONObject();
        try {
            // A null key gives a bucket-wide scope; otherwise the scope is bucket:key, for example
            // renrador-photo:f/PHOTO/a.png.
            policy.put("scope", key == null ? bucket : bucket + ":" + key);
            // The deadline is in Unix seconds: the current milliseconds divided by 1000, plus
            // 3600.
            policy.put("deadline", System.currentTimeMillis() / 1000 + EXPIRES_SECONDS);
            if (insertOnly) {
                policy.put("insertOnly", 1);
            }
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers need no handling.
            throw new IllegalStateException(e);
        }
        // The policy is signed in its encoded form, so the token carries exactly the bytes that
        // were signed.
        String encodedPolicy = StringUtil.base64_urlsafe_encode(policy.toString().getBytes(StandardCharsets.UTF_8));
        return accessKey() + ":" + sign(encodedPolicy) + ":" + encodedPolicy;
    }

    /**
     * Private download URL of key in bucket: domain/key?e=deadline&amp;token=AK:sign.
     */
    public static String getTokenUrl(String key, String bucket) {
        // Uri.encode leaves slashes alone, so a key such as f/PHOTO/a.png stays a path; the expiry
        // is the current seconds plus 3600.
        String baseUrl = domain(bucket) + "/" + Uri.encode(key, "/") + "?e=" + (System.currentTimeMillis() / 1000 + EXPIRES_SECONDS);
        // The signature covers everything up to and including the e= value, so a different key,
        // domain or expiry needs a new signature.
        return baseUrl + "&token=" + accessKey() + ":" + sign(baseUrl);
    }

    /**
     * The key of a URL made by getTokenUrl, or null when the URL is not one of these.
     */
    public static String tokenUrl2FileKey(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // Opaque URIs have no query parameters, so they count as not made by getTokenUrl.
        String token = uri.isHierarchical() ? uri.getQueryParameter("token") : null;
        // Only the access-key prefix of the token is compared. A path shorter than two characters
        // is empty or a lone slash and leaves no key.
        if (token == null || !token.startsWith(accessKey() + ":") || uri.getPath() == null || uri.getPath().length() < 2) {
            return null;
        }
        // Drops the leading slash: a path of /f/PHOTO/a.png gives f/PHOTO/a.png, already decoded
        // by Uri.getPath.
        return uri.getPath().substring(1);
    }

    /**
     * urlsafeBase64(HmacSHA1(secretKey, data)).
     */
    private static String sign(String data) {
        try {
            // A new Mac is made on each call, so concurrent calls share no Mac state.
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return StringUtil.base64_urlsafe_encode(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
