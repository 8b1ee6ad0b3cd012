package cn.renrador.stubs.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside HTTP hosts of the SDK (Qiniu's storage server, ...): one small JDK
 * HttpServer on 127.0.0.1 that the JVM reaches as its HTTP proxy. start() sets http.proxyHost and
 * http.proxyPort, so requests for the real host names arrive here with absolute URIs and each is
 * handed to the first Route that accepts it. Another host: a Route class and one line in start().
 */
public class StandInServer {

    /**
     * One outside host served by the stand-in.
     */
    public interface Route {
        boolean accepts(String method, String host, String path);

        void handle(HttpExchange exchange) throws IOException;
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final List<Route> mRoutes = new ArrayList<>();

    /**
     * Starts the stand-in on a free port of 127.0.0.1 and makes it the JVM's HTTP proxy.
     */
    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer();
        server.mRoutes.add(new QiniuStorage());
        server.mRoutes.add(new OnsRest());
        // Only http.proxyHost and http.proxyPort are set, so HTTPS requests, and clients that
        // ignore these JVM properties, still go to the real hosts.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.mServer.getAddress().getPort()));
        return server;
    }

    private StandInServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::dispatch);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * The host of a request: from the absolute URI a proxy gets, else from the Host header.
     */
    public static String host(HttpExchange exchange) {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.replaceFirst(":\\d+$", "");
    }

    public static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String host = host(exchange);
            String path = exchange.getRequestURI().getPath();
            for (Route route : mRoutes) {
                if (route.accepts(method, host, path)) {
                    route.handle(exchange);
                    return;
                }
            }
            reply(exchange, 404, "text/plain", ("no stand-in for " + method + " " + host + path).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }
}
