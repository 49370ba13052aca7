/*
 * Stand-in for the app's own server (not in this tree): an HTTPS server on loopback that does
 * the work of each path the app calls, in memory. Each area's paths are registered by its
 * *Routes class. Replies are plain text or flat JSON, as the app parses them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** One path's work: the request in, the reply body out (null: 404). */
    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply text(String body) {
            return new Reply(200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(String type, byte[] body) {
            return new Reply(200, type, body);
        }
    }

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public String body = "";

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    public final Store store;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private ConnectProxy proxy;

    public StandInServer(String keystorePath, String requestKey, String requestIv) throws Exception {
        store = new Store(requestKey, requestIv);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        AccountRoutes.register(this);
        BlockRoutes.register(this);
        MessagingRoutes.register(this);
        MediaRoutes.register(this);
        StoryRoutes.register(this);
        ListingRoutes.register(this);
        CrowdRoutes.register(this);
        SelectorRoutes.register(this);
        PeopleRoutes.register(this);
        DatingRoutes.register(this);
        CoinsRoutes.register(this);
        PostingRoutes.register(this);
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** The route for a path: its own, else the longest registered "prefix*" that the path starts with. */
    private Route find(String path) {
        Route route = routes.get(path);
        if (route != null) return route;
        int best = -1;
        for (Map.Entry<String, Route> e : routes.entrySet()) {
            String k = e.getKey();
            if (k.endsWith("*") && path.startsWith(k.substring(0, k.length() - 1)) && k.length() > best) {
                best = k.length();
                route = e.getValue();
            }
        }
        return route;
    }

    /** Starts serving, and the proxy that brings the app's host names here. */
    public StandInServer start() throws java.io.IOException {
        server.start();
        proxy = new ConnectProxy(server.getAddress().getPort());
        return this;
    }

    public void stop() {
        proxy.stop();
        server.stop(0);
    }

    /** The loopback port of the proxy, for the run's https.proxyPort setting. */
    public int proxyPort() {
        return proxy.port();
    }

    private void serve(HttpExchange ex) {
        try {
            Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath());
            ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k.toLowerCase(), v.get(0)));
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) Forms.parseUrlEncoded(query, req.params);
            byte[] raw = readAll(ex.getRequestBody());
            String type = req.headers.getOrDefault("content-type", "");
            if (type.startsWith("multipart/form-data")) Forms.parseMultipart(raw, type, req.params, req.files);
            else {
                req.body = new String(raw, StandardCharsets.UTF_8);
                if (type.startsWith("application/x-www-form-urlencoded")) Forms.parseUrlEncoded(req.body, req.params);
            }
            Route route = find(req.path);
            Reply reply = route == null ? null : route.handle(req);
            if (reply == null) reply = new Reply(404, "text/plain", new byte[0]);
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Exception e) {
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
