// Small working replacement for the analytics cloud (not to be had here), on this machine's
// loopback: POST /upload?priority=P&trigger=T takes the SDK's records (JSON, each followed by the
// bytes 01 02 03 02 01), keeps them and answers {"accepted":N}; GET /config answers the event
// config learnt from what was uploaded: each event id at the priority of the table it came from.
// The run and the tests point the SDK at it with the system property bs.analytics.url.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
    private final Map<Long, Integer> priorities = Collections.synchronizedMap(new TreeMap<>());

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
                priorities.put(record.getLong("event_id"), priority);
                accepted++;
                start = i + SEPARATOR.length;
                i = start - 1;
            }
        }
        System.out.println("cloud> upload priority=" + priority + " trigger=" + query.get("trigger") + " records=" + accepted);
        return new JSONObject().put("accepted", accepted).toString();
    }

    private String config() throws JSONException {
        JSONArray events = new JSONArray();
        synchronized (priorities) {
            for (Map.Entry<Long, Integer> entry : priorities.entrySet()) {
                events.put(new JSONObject().put("event_id", entry.getKey()).put("ignore", false).put("priority", entry.getValue()));
            }
        }
        return new JSONObject().put("config_version", Integer.toHexString(events.toString().hashCode()))
                .put("events", events).toString();
    }

    private interface Reply {
        String to(HttpExchange request) throws IOException, JSONException;
    }

    /** Answers the reply with 200, or 400 when the request can't be read. */
    private static void answer(HttpExchange exchange, Reply reply) throws IOException {
        try {
            byte[] bytes = reply.to(exchange).getBytes(StandardCharsets.UTF_8);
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
