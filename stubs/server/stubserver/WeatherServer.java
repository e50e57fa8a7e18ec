// Stand-in for the app's weather server (which cannot be had here): serves data files from a folder on loopback.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

/** GET /stations, /weather?station=N&type=T, /week?station=N; files are read at every request. */
public final class WeatherServer {
    private static final String TEXT = "text/plain; charset=utf-8", HTML = "text/html; charset=utf-8";
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Path dir;

    private WeatherServer(Path dataDir, int port) throws IOException {
        dir = dataDir.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts serving dataDir on the loopback address; port 0 picks any free port. */
    public static WeatherServer start(Path dataDir, int port) {
        try { return new WeatherServer(dataDir, port); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public void stop() { server.stop(0); pool.shutdownNow(); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"GET".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "GET");
                send(ex, 405, TEXT, "method not allowed\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String n = num(q.get("station")), t = num(q.get("type"));
            Path file = null;
            String type = TEXT;
            switch (ex.getRequestURI().getPath()) {
                case "/stations": file = dir.resolve("stations.txt"); break;
                case "/weather": if (n != null && t != null) file = dir.resolve(n).resolve(t + ".txt"); break;
                case "/week": if (n != null) file = dir.resolve(n).resolve("week.html"); type = HTML; break;
                default: break;
            }
            byte[] body = null;
            if (file != null && Files.isRegularFile(file)) {
                try { body = Files.readAllBytes(file); } catch (IOException e) { body = null; }
            }
            if (body == null) send(ex, 404, TEXT, "not found\n".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, type, body);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** First value of each parameter; the values needed here are plain digits, so no decoding. */
    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.putIfAbsent(kv.substring(0, i), kv.substring(i + 1));
        }
        return m;
    }

    /** Digits only (no path traversal); leading zeros dropped so "016578" finds folder 16578. */
    private static String num(String s) {
        return s != null && s.matches("[0-9]{1,18}") ? Long.toString(Long.parseLong(s)) : null;
    }

    public static void main(String[] args) {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubserver.WeatherServer <dataDir> [port, default 8480]");
            System.exit(2);
        }
        WeatherServer s = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8480);
        System.out.println(s.baseUrl());
    }
}
