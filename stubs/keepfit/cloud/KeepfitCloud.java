package keepfit.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the keepfit vendor's cloud, on this machine only (the JySDK.xml asset points the
 * service at it). The SDK licence check (validate_sdk, /developer) and the device authorization
 * (gear_auth, /gear-center) always refuse. Every other path is a small file server: the OTA
 * update.json, the firmware images and the dial JSON are served from a folder (the
 * keepfit.cloud.dir property, default target/keepfit-cloud), GET or POST alike.
 */
public final class KeepfitCloud {

    public static final int PORT = 18099;

    private static HttpServer server;
    private static File serverRoot;

    private KeepfitCloud() {
    }

    public static void main(String[] args) throws IOException {
        start(new File(System.getProperty("keepfit.cloud.dir", "target/keepfit-cloud")));
        System.out.println("keepfit cloud stand-in on 127.0.0.1:" + PORT);
    }

    /** Starts the server once per process and returns the folder it serves. */
    public static synchronized File start(File root) throws IOException {
        if (server == null) {
            root.mkdirs();
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (BindException e) {
                // already serving in this process (another class loader started it)
                return root;
            }
            server.createContext("/developer", exchange -> answer(exchange, 200,
                    "{\"errcode\":403,\"errmsg\":\"sdk not licensed\",\"body\":{}}"));
            server.createContext("/gear-center", exchange -> answer(exchange, 200,
                    "{\"errcode\":200,\"body\":{\"auth_flag\":1}}"));
            server.createContext("/", exchange -> {
                File file = new File(root, exchange.getRequestURI().getPath());
                if (file.isFile()) {
                    answer(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    answer(exchange, 404, "not found");
                }
            });
            server.start();
            serverRoot = root;
        }
        return serverRoot;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        answer(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
