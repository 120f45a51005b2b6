/*
 * Answers every request by the exact path in a shared route map. exchange builds a Request from
 * the query string and from the body, which it reads as JSON when the body starts with "{" and as
 * form fields otherwise; the token comes from the header or else from a parameter. A handler's
 * result is written with status 200 unless it is a Reply. A path with no route gets 404, and a
 * thrown error gets 500. start() binds HTTPS on 443, with keys from the trust-store file, and HTTP
 * on 80.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in web host for every server name the app calls: the JVM's hosts file (stubs/hosts) maps
 * those names to this machine, where this host answers HTTPS on 443 and HTTP on 80. A
 * request goes to the route registered for its path (Backend, DeviceCloud and their parts);
 * /policy/ serves the app's own policy pages, the files in src/main/assets/policy.
 */
public class WebHost {
    public interface Route {
        /** Returns a JSONObject, a String, a byte[] or a Reply. */
        Object handle(Request r) throws Exception;
    }

    public static class Request {
        public String method, path, token;
        public final Map<String, String> params = new HashMap<>();
        public JSONObject json = new JSONObject();

        public String get(String key) {
            String v = params.get(key);
            return v != null ? v : json.optString(key, null);
        }
    }

    public static class Reply {
        final int status;
        final Object body;

        public Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    static final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** This machine's address for the stand-ins: what the hosts file gives the server names. */
    public static InetAddress host;
    static boolean started;

    public static void route(String path, Route r) {
        routes.put(path, r);
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        host = InetAddress.getByName("control.example");
        KeyStore ks = KeyStore.getInstance("JKS");
        char[] pass = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(host, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serve(https);
        serve(HttpServer.create(new InetSocketAddress(host, 80), 0));
        for (File f : new File("src/main/assets/policy").listFiles()) {
            route("/policy/" + f.getName(), r -> Files.readAllBytes(f.toPath()));
        }
        started = true;
    }

    static void serve(HttpServer s) {
        s.createContext("/", WebHost::exchange);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
    }

    static void exchange(HttpExchange ex) {
        try {
            Request r = new Request();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            r.token = ex.getRequestHeaders().getFirst("token");
            parse(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                r.json = new JSONObject(text);
            } else {
                parse(text, r.params);
            }
            if (r.token == null) {
                r.token = r.get("token");
            }
            Route route = routes.get(r.path);
            Object out = route == null ? new Reply(404, "no route " + r.path) : route.handle(r);
            int status = 200;
            if (out instanceof Reply) {
                status = ((Reply) out).status;
                out = ((Reply) out).body;
            }
            byte[] bytes = out instanceof byte[] ? (byte[]) out : String.valueOf(out).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", r.path.endsWith(".html") ? "text/html; charset=utf-8"
                    : out instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                into.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
    }
}
