package cn.renrador.stubs.http;

import com.aliyun.openservices.ons.api.impl.authority.AuthUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Aliyun ONS's HTTP REST host (*.ons.aliyun.com), a route of StandInServer:
 * DELETE /message/?msgHandle=..&topic=..&time=.. deletes a message handle. The headers AccessKey,
 * ConsumerId and Signature are checked against the settings renrador.ons.accessKey and
 * renrador.ons.secretKey: Signature must be Base64(HmacSHA1(secretKey,
 * "topic\nconsumerId\nmsgHandle\ntime")). A good request gives 204 and the handle is recorded in
 * deleted(); a bad one gives 403.
 */
public class OnsRest implements StandInServer.Route {
    private static final Set<String> sDeleted = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Handles deleted so far.
     */
    public static Set<String> deleted() {
        return sDeleted;
    }

    @Override
    public boolean accepts(String method, String host, String path) {
        // Only message deletion is served, so publishing or consuming on the real ONS host has no
        // route here and gets StandInServer's 404.
        return method.equals("DELETE") && host.endsWith(".ons.aliyun.com") && path.equals("/message/");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String handle = query.get("msgHandle");
        String text = query.get("topic") + "\n" + ex.getRequestHeaders().getFirst("ConsumerId") + "\n" + handle + "\n" + query.get("time");
        String signature = AuthUtil.calSignature(text.getBytes(StandardCharsets.UTF_8), System.getProperty("renrador.ons.secretKey", ""));
        if (handle == null || !System.getProperty("renrador.ons.accessKey", "").equals(ex.getRequestHeaders().getFirst("AccessKey"))
                || !signature.equals(ex.getRequestHeaders().getFirst("Signature"))) {
            StandInServer.reply(ex, 403, "text/plain", "signature mismatch".getBytes(StandardCharsets.UTF_8));
            return;
        }
        sDeleted.add(handle);
        StandInServer.reply(ex, 204, "text/plain", new byte[0]);
    }
}
