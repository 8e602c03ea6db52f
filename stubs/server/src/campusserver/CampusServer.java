/*
 * Replacement campus server (a stand-in for the school's back end, which can't be had here).
 * It answers the calls that the app makes, on the placeholder host names and ports that the app's
 * URLs name (80 and 8080 over HTTP, 443 over HTTPS with the certificate that res/raw holds); runs
 * and tests map those names to this machine with -Djdk.net.hosts.file=stubs/hosts. Its answers
 * are computed from the plain data files in stubs/server/data and from the state that the app's
 * calls build up. Each part of the back end registers its paths from its own class.
 *
 * Start it alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=campusserver.CampusServer
 */
package campusserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CampusServer {
    /** Handles one call: its answer is a JSON object or array, a String, or a Reply. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** A call as the app made it: query and form fields merged, the path after the route in rest. */
    public static final class Request {
        public final String method, host, path, rest;
        public final Map<String, String> params;
        public final Map<String, String> headers = new HashMap<>();

        Request(String method, String host, String path, String rest, Map<String, String> params) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.rest = rest;
            this.params = params;
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        /** The user id that the login token of this call stands for, or null. */
        public String user() {
            String auth = headers.get("authorization");
            return auth != null && auth.startsWith("Bearer ") ? Core.userOfToken(auth.substring(7)) : null;
        }
    }

    /** A reply with its own status and content type. */
    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final TreeMap<String, Handler> routes = new TreeMap<>();
    private static boolean started;

    public static final Path DATA = Paths.get(System.getProperty("campus.data", "stubs/server/data"));

    /** Registers a path: the longest registered prefix of a call's path answers it. Returns the handler replaced. */
    public static synchronized Handler route(String path, Handler handler) {
        return routes.put(path, handler);
    }

    /** The plain data file of a part, data/NAME.json. */
    public static JSONObject data(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(DATA.resolve(name + ".json")), StandardCharsets.UTF_8));
    }

    /** {"result": result, "items": items} as the app's services answer. */
    public static JSONObject items(Object items) throws Exception {
        return new JSONObject().put("result", "true").put("items", items);
    }

    public static JSONObject result(String result) throws Exception {
        return new JSONObject().put("result", result);
    }

    /** A file of the data folder, with its content type, or 404. */
    public static Reply file(Path file) throws Exception {
        if (!file.normalize().startsWith(DATA) || !Files.isRegularFile(file)) {
            return new Reply(404, "text/plain", new byte[0]);
        }
        String type = Files.probeContentType(file);
        return new Reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    /** Starts the server once per process; ports in use are taken to be this server already. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Core.register();
        Services.register();
        Gallery.register();
        Traffic.register();
        Places.register();
        MyCampus.register();
        Evaluation.register();
        Irs.register();
        Tbl.register();
        Seat.register();
        Teacher.register();
        for (int port : new int[] {80, 8080}) {
            HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
            serve(http);
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        serve(https);
        started = true;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("campus server: http 80, 8080; https 443; data " + DATA.toAbsolutePath());
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DATA.resolveSibling("server.p12").toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void serve(HttpServer server) {
        server.createContext("/", CampusServer::exchange);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "campus-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static void exchange(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(body.toString(StandardCharsets.UTF_8), params);
            }
            Map.Entry<String, Handler> route;
            synchronized (CampusServer.class) {
                route = routes.floorEntry(path);
                while (route != null && !path.startsWith(route.getKey())) {
                    route = routes.lowerEntry(route.getKey());
                }
            }
            Object answer;
            if (route == null) {
                answer = new Reply(404, "text/plain", ("no route for " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                String host = exchange.getRequestHeaders().getFirst("Host");
                Request request = new Request(exchange.getRequestMethod(), host == null ? "" : host.replaceFirst(":.*", ""),
                        path, path.substring(route.getKey().length()).replaceFirst("^/", ""), params);
                exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), v.get(0)));
                answer = route.getValue().handle(request);
            }
            Reply reply = answer instanceof Reply ? (Reply) answer
                    : new Reply(200, answer instanceof JSONObject || answer instanceof JSONArray
                    ? "application/json; charset=utf-8" : "text/html; charset=utf-8",
                    String.valueOf(answer).getBytes(StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                byte[] text = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, text.length);
                exchange.getResponseBody().write(text);
            } catch (Exception ignored) {
                // the app has gone
            }
        } finally {
            exchange.close();
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
