package cn.renrador.stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Qiniu's storage server, a route of StandInServer. Upload hosts (upload.qiniu.com,
 * up.qiniu.com): form upload (POST / with the fields file, key, token) and resumable upload
 * (POST /mkblk, /bput, /mkfile with "Authorization: UpToken"), with the replies the Android SDK
 * reads (JSON with an X-Reqid header). Each token is checked with the keys of the settings
 * renrador.qiniu.accessKey and renrador.qiniu.secretKey (the defaults of QiniuConfig): a bad one
 * gives 401, a token for another key 403, an existing key under an insert-only policy 614
 * "file exists" (same bytes succeed, as on Qiniu). Files are kept in memory per bucket and key
 * and served by GET on the bucket's domain (its first label is the bucket); a token in the query
 * must be a valid download signature.
 */
class QiniuStorage implements StandInServer.Route {
    private static final int BLOCK_SIZE = 4 * 1024 * 1024;

    private final String mAccessKey = System.getProperty("renrador.qiniu.accessKey", "renrador-qiniu-access-key");
    private final String mSecretKey = System.getProperty("renrador.qiniu.secretKey", "renrador-qiniu-secret-key");
    private final Map<String, Map<String, byte[]>> mBuckets = new ConcurrentHashMap<>();
    /** Resumable blocks being written, by ctx. */
    private final Map<String, ByteArrayOutputStream> mBlocks = new ConcurrentHashMap<>();

    @Override
    public boolean accepts(String method, String host, String path) {
        if (method.equals("POST")) {
            return host.endsWith(".qiniu.com");
        }
        return method.equals("GET") && mBuckets.containsKey(bucketOfHost(host));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (ex.getRequestMethod().equals("GET")) {
                download(ex);
            } else if (path.equals("/")) {
                Map<String, byte[]> fields = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
                JSONObject policy = policy(ex, string(fields.get("token")));
                if (policy != null) {
                    // A crc32 field sent with the form is not checked, while Qiniu rejects a body
                    // whose CRC32 does not match it.
                    byte[] data = fields.get("file");
                    // The policy's saveKey is not applied, so without a key field the file is
                    // named by its etag, where Qiniu would use saveKey if the policy has one.
                    String key = fields.containsKey("key") ? string(fields.get("key")) : etag(data);
                    store(ex, policy, key, data, true);
                }
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                JSONObject policy = policy(ex, auth != null && auth.startsWith("UpToken ") ? auth.substring(8) : null);
                if (policy != null) {
                    resumable(ex, path.substring(1).split("/"), body, policy);
                }
            }
        } catch (JSONException e) {
            json(ex, 400, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    private void resumable(HttpExchange ex, String[] parts, byte[] body, JSONObject policy) throws IOException, JSONException {
        if (parts[0].equals("mkblk")) {
            String ctx = UUID.randomUUID().toString();
            ByteArrayOutputStream block = new ByteArrayOutputStream(Integer.parseInt(parts[1]));
            block.write(body);
            // Blocks stay in memory until mkfile takes them and never expire, unlike Qiniu's block
            // contexts, which are valid only for a limited time.
            mBlocks.put(ctx, block);
            chunkReply(ex, ctx, block, body);
        } else if (parts[0].equals("bput")) {
            ByteArrayOutputStream block = mBlocks.get(parts[1]);
            if (block == null || block.size() != Integer.parseInt(parts[2])) {
                json(ex, 701, "{\"error\":\"invalid context or offset\"}");
                return;
            }
            block.write(body);
            chunkReply(ex, parts[1], block, body);
        } else if (parts[0].equals("mkfile")) {
            String key = null;
            // Of mkfile's path parameters only key is read; mimeType, fname and x: variables are
            // skipped, whereas Qiniu stores the given MIME type.
            for (int i = 2; i + 1 < parts.length; i += 2) {
                if (parts[i].equals("key")) {
                    key = new String(Base64.getUrlDecoder().decode(parts[i + 1]), StandardCharsets.UTF_8);
                }
            }
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (String ctx : string(body).split(",")) {
                ByteArrayOutputStream block = mBlocks.remove(ctx);
                if (block == null) {
                    json(ex, 701, "{\"error\":\"invalid context\"}");
                    return;
                }
                block.writeTo(file);
            }
            if (file.size() != Long.parseLong(parts[1])) {
                json(ex, 400, "{\"error\":\"file size mismatch\"}");
                return;
            }
            byte[] data = file.toByteArray();
            store(ex, policy, key != null ? key : etag(data), data, false);
        } else {
            json(ex, 404, "{\"error\":\"no such api\"}");
        }
    }

    private void chunkReply(HttpExchange ex, String ctx, ByteArrayOutputStream block, byte[] chunk) throws IOException, JSONException {
        CRC32 crc = new CRC32();
        crc.update(chunk);
        JSONObject reply = new JSONObject();
        reply.put("ctx", ctx);
        reply.put("checksum", etag(chunk));
        reply.put("crc32", crc.getValue());
        reply.put("offset", block.size());
        reply.put("host", "http://" + StandInServer.host(ex));
        json(ex, 200, reply.toString());
    }

    /**
     * Stores data under key as the policy allows. A form upload to a bucket-wide scope is
     * insert-only; a resumable one only with insertOnly set.
     */
    private void store(HttpExchange ex, JSONObject policy, String key, byte[] data, boolean form) throws IOException, JSONException {
        String scope = policy.getString("scope");
        int colon = scope.indexOf(':');
        String bucket = colon < 0 ? scope : scope.substring(0, colon);
        if (colon >= 0 && !scope.substring(colon + 1).equals(key)) {
            json(ex, 403, "{\"error\":\"key doesn't match with scope\"}");
            return;
        }
        // Unlike Qiniu, where a scope naming only the bucket makes every upload insert-only, here
        // a resumable upload to such a scope overwrites unless insertOnly is set.
        boolean insertOnly = policy.optInt("insertOnly") != 0 || (colon < 0 && form);
        Map<String, byte[]> files = mBuckets.computeIfAbsent(bucket, b -> new ConcurrentHashMap<>());
        synchronized (files) {
            byte[] old = files.get(key);
            if (insertOnly && old != null && !Arrays.equals(old, data)) {
                json(ex, 614, "{\"error\":\"file exists\"}");
                return;
            }
            files.put(key, data);
        }
        // The reply is always hash and key, and returnBody, callbackUrl and the size or MIME
        // limits of the policy are ignored, where Qiniu would shape the reply, call back or refuse
        // the file.
        JSONObject reply = new JSONObject();
        reply.put("hash", etag(data));
        reply.put("key", key);
        json(ex, 200, reply.toString());
    }

    private void download(HttpExchange ex) throws IOException {
        String url = ex.getRequestURI().toString();
        if (!url.startsWith("http")) {
            url = "http://" + StandInServer.host(ex) + url;
        }
        int token = url.indexOf("&token=");
        // A request without a token is served, so every bucket acts as public, while Qiniu refuses
        // such a request for a private bucket.
        if (token >= 0) {
            Matcher e = Pattern.compile("[?&]e=(\\d+)").matcher(url);
            if (!url.substring(token + 7).equals(mAccessKey + ":" + sign(url.substring(0, token)))
                    || !e.find() || Long.parseLong(e.group(1)) < System.currentTimeMillis() / 1000) {
                json(ex, 401, "{\"error\":\"bad token\"}");
                return;
            }
        }
        byte[] data = mBuckets.get(bucketOfHost(StandInServer.host(ex))).get(ex.getRequestURI().getPath().substring(1));
        if (data == null) {
            json(ex, 404, "{\"error\":\"Document not found\"}");
            return;
        }
        StandInServer.reply(ex, 200, "application/octet-stream", data);
    }

    /**
     * The put policy of a token signed with the configured keys and not expired; otherwise
     * replies 401 and returns null.
     */
    private JSONObject policy(HttpExchange ex, String token) throws IOException, JSONException {
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3 || !parts[0].equals(mAccessKey) || !parts[1].equals(sign(parts[2]))) {
            json(ex, 401, "{\"error\":\"bad token\"}");
            return null;
        }
        JSONObject policy = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8));
        if (policy.getLong("deadline") < System.currentTimeMillis() / 1000) {
            json(ex, 401, "{\"error\":\"expired token\"}");
            return null;
        }
        return policy;
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(mSecretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Qiniu's etag: 0x16 + SHA1 of a file up to 4 MiB, else 0x96 + SHA1 of the blocks' SHA1s.
     */
    private static String etag(byte[] data) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest;
            byte prefix = 0x16;
            if (data.length <= BLOCK_SIZE) {
                digest = sha1.digest(data);
            } else {
                prefix = (byte) 0x96;
                for (int off = 0; off < data.length; off += BLOCK_SIZE) {
                    sha1.update(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, off, Math.min(data.length, off + BLOCK_SIZE))));
                }
                digest = sha1.digest();
            }
            byte[] tag = new byte[21];
            tag[0] = prefix;
            System.arraycopy(digest, 0, tag, 1, 20);
            return Base64.getUrlEncoder().encodeToString(tag);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange ex, int code, String json) throws IOException {
        ex.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        StandInServer.reply(ex, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static String bucketOfHost(String host) {
        int dot = host.indexOf('.');
        return dot < 0 ? host : host.substring(0, dot);
    }

    private static String string(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The fields of a multipart/form-data body by name.
     */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> fields = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return fields;
        }
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile(";\\s*name=\"([^\"]*)\"");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            Matcher m = name.matcher(new String(body, start, headersEnd - start, StandardCharsets.UTF_8));
            if (m.find()) {
                fields.put(m.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            pos = next;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
