package util;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The keepfit SDK's HTTP calls. Each runs on its own thread and answers its callback on the main
 * looper with the HTTP status, or -1 and the error text when no answer came.
 */
public final class HttpUtil2 {

    public interface HttpCallback {
        void onResponse(int statusCode, String response);
    }

    public interface BytesCallback {
        void onResponse(int statusCode, byte[] response);
    }

    private static final int TIMEOUT_MS = 15000;

    private HttpUtil2() {
    }

    public static void post(final String url, final JSONObject json, final HttpCallback callback) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = open(url);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                String body = new String(read(connection, status), StandardCharsets.UTF_8);
                onMain(() -> callback.onResponse(status, body));
            } catch (Exception e) {
                onMain(() -> callback.onResponse(-1, String.valueOf(e.getMessage())));
            }
        }).start();
    }

    public static void get(final String url, final HttpCallback callback) {
        get(url, (BytesCallback) (status, body) -> callback.onResponse(status, new String(body, StandardCharsets.UTF_8)));
    }

    public static void get(final String url, final BytesCallback callback) {
        new Thread(() -> {
            byte[] body;
            int status;
            try {
                HttpURLConnection connection = open(url);
                status = connection.getResponseCode();
                body = read(connection, status);
            } catch (Exception e) {
                status = -1;
                body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            }
            final int code = status;
            final byte[] bytes = body;
            onMain(() -> callback.onResponse(code, bytes));
        }).start();
    }

    private static void onMain(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static byte[] read(HttpURLConnection connection, int status) throws Exception {
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = stream.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        }
        connection.disconnect();
        return out.toByteArray();
    }
}
