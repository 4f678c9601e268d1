// Stand-in for Flutter's DartExecutor (Flutter is not on Maven Central): the engine's binary
// messenger. Calls from Dart reach the handler registered for their channel; calls to Dart go to
// the Dart side that the host sets (the run script's player), and must come from the main thread,
// as Flutter requires. Until that side listens, the newest call of each channel waits for it, as in
// Dart's channel buffers (one per channel; an older one is answered as not implemented).
package io.flutter.embedding.engine.dart;

import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {

    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private DartSide dartSide;
    private final Map<String, Object[]> waiting = new LinkedHashMap<>();

    /** The Dart side of every channel. */
    public interface DartSide {
        void onMessage(String channel, MethodCall call, MethodChannel.Result reply);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Methods marked with @UiThread must be executed on the main"
                    + " thread. Current thread: " + Thread.currentThread().getName());
        }
        MethodChannel.Result answer = reply != null ? reply : new MethodChannel.Result() {
            @Override public void success(Object result) { }
            @Override public void error(String code, String message, Object details) { }
            @Override public void notImplemented() { }
        };
        if (dartSide == null) {
            Object[] older = waiting.put(channel, new Object[] {call, answer});
            if (older != null) {
                ((MethodChannel.Result) older[1]).notImplemented();
            }
        } else {
            dartSide.onMessage(channel, call, answer);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The Dart side: receives each call the native side sends. */
    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
        for (Map.Entry<String, Object[]> call : waiting.entrySet()) {
            dartSide.onMessage(call.getKey(), (MethodCall) call.getValue()[0],
                    (MethodChannel.Result) call.getValue()[1]);
        }
        waiting.clear();
    }

    /** A call from Dart on channel; with no handler there it is not implemented, as in Flutter. */
    public void handleMessageFromDart(String channel, MethodCall call, MethodChannel.Result reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMessage(new MethodCall(call.method, decoded(MethodChannel.check(call.arguments))), reply);
        }
    }

    /**
     * A value from Dart as Flutter's standard codec decodes it here: maps as HashMap, lists as
     * ArrayList, an int that fits 32 bits as Integer, a float as Double.
     */
    private static Object decoded(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(decoded(entry.getKey()), decoded(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(decoded(item));
            }
            return list;
        }
        if (value instanceof Long || value instanceof Short || value instanceof Byte) {
            long n = ((Number) value).longValue();
            return n == (int) n ? (Object) (int) n : (Object) n;
        }
        return value instanceof Float ? (Object) ((Float) value).doubleValue() : value;
    }
}
