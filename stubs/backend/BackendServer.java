// Stands in for: the app's backend server and the web services it calls (connectivity check,
// OpenWeatherMap, timezonedb, media files). Start it and point the app at it with
// -Dwdaa.server.url=<getBaseUrl()> (see README.md).
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on 127.0.0.1:
 * <ul>
 * <li>{@code GET|POST /handlers/JsonProtocolHandler.ashx?Request=%5B...} — the JSON handler ({@link JsonProtocol});</li>
 * <li>{@code GET /generate_204} — 204 with an empty body;</li>
 * <li>{@code HEAD /} — 200; {@code GET /?lat=..&lng=..} — time zone (timezonedb format);</li>
 * <li>{@code GET /data/2.5/weather}, {@code GET /data/2.5/forecast/daily} — weather (OpenWeatherMap format);</li>
 * <li>{@code GET /media/<name>} — every image and audio file named in the data.</li>
 * </ul>
 */
public final class BackendServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final Data data;
    private final JsonProtocol protocol;
    private final Weather weather;

    private BackendServer(int port) throws IOException {
        data = new Data(Data.defaultDir());
        protocol = new JsonProtocol(data, new Concierge(data));
        weather = new Weather(data);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the port (0 = any free port) serving the data of stubs/backend-data. */
    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer(port);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Usage: BackendServer [port]; the port defaults to 8080. Runs until the process ends. */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer s = start(port);
        System.out.println("Backend stand-in serving " + s.data.dir.getAbsolutePath() + " at " + s.getBaseUrl());
        System.out.println("Point the app at it with -Dwdaa.server.url=" + s.getBaseUrl());
        new CountDownLatch(1).await();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host != null ? "http://" + host : getBaseUrl();

            if (path.equalsIgnoreCase("/handlers/JsonProtocolHandler.ashx")) {
                String body = "POST".equals(method) ? readBody(ex.getRequestBody()) : null;
                JsonProtocol.Answer a = protocol.handle(query, body, base);
                send(ex, a.status, "application/json; charset=utf-8", a.body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/generate_204")) {
                // Content-Length 0 is sent on purpose: the app's check reads it.
                ex.getResponseHeaders().set("Content-Length", "0");
                ex.sendResponseHeaders(204, -1);
            } else if (path.equals("/") || path.isEmpty()) {
                Map<String, String> q = Weather.query(query);
                if ("HEAD".equals(method) || !q.containsKey("lat")) {
                    send(ex, 200, "text/plain; charset=utf-8", "backend stand-in\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    json(ex, weather.timeZone(q));
                }
            } else if (path.equals("/data/2.5/weather")) {
                json(ex, weather.current(Weather.query(query)));
            } else if (path.equals("/data/2.5/forecast/daily")) {
                json(ex, weather.daily(Weather.query(query)));
            } else if (path.startsWith("/media/")) {
                String name = java.net.URLDecoder.decode(path.substring("/media/".length()), "UTF-8");
                if (data.mediaNames.contains(name)) {
                    send(ex, 200, Media.contentType(name), Media.bytesFor(name));
                } else {
                    send(ex, 404, "text/plain", ("No media " + name).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void json(HttpExchange ex, JsonObject o) throws IOException {
        if (o == null) {
            send(ex, 400, "application/json", "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json; charset=utf-8", Data.GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
