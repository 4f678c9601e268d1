// Small working replacement for the analytics cloud (not to be had here), on this machine's
// loopback: POST /upload?priority=P&trigger=T takes the SDK's records (JSON, each followed by the
// bytes 01 02 03 02 01), keeps them and answers {"accepted":N}; GET /config answers the event
// config that the app's operators set: the JSON list (event_id, priority, ignore) in the file named
// by the system property bs.analytics.events, or 404 (no config) without it.
// The run and the tests point the SDK at it with the system property bs.analytics.url.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsCloud {
    private static final byte[] SEPARATOR = {1, 2, 3, 2, 1};

    private final HttpServer server;
    private final List<JSONObject> records = Collections.synchronizedList(new ArrayList<>());

    public AnalyticsCloud() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload", exchange -> answer(exchange, this::upload));
        server.createContext("/config", exchange -> answer(exchange, request -> config()));
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Every record uploaded so far. */
    public List<JSONObject> records() {
        return records;
    }

    private String upload(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> query = new TreeMap<>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        int priority = Integer.parseInt(query.get("priority"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        int accepted = 0;
        for (int start = 0, i = 0; i + SEPARATOR.length <= body.length; i++) {
            boolean end = true;
            for (int k = 0; k < SEPARATOR.length && end; k++) {
                end = body[i + k] == SEPARATOR[k];
            }
            if (end) {
                JSONObject record = new JSONObject(new String(body, start, i - start, StandardCharsets.UTF_8));
                records.add(record);
                accepted++;
                start = i + SEPARATOR.length;
                i = start - 1;
            }
        }
        System.out.println("cloud> upload priority=" + priority + " trigger=" + query.get("trigger") + " records=" + accepted);
        return new JSONObject().put("accepted", accepted).toString();
    }

    /** The operators' event config, or null when none is set. */
    private String config() throws IOException, JSONException {
        String file = System.getProperty("bs.analytics.events");
        if (file == null) {
            return null;
        }
        JSONArray events = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        return new JSONObject().put("config_version", Integer.toHexString(events.toString().hashCode()))
                .put("events", events).toString();
    }

    private interface Reply {
        String to(HttpExchange request) throws IOException, JSONException;
    }

    /** Answers the reply with 200, 404 when there is none, or 400 when the request can't be read. */
    private static void answer(HttpExchange exchange, Reply reply) throws IOException {
        try {
            String text = reply.to(exchange);
            if (text == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (JSONException | RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }
}
