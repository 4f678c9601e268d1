// Stand-in for Flutter's MethodChannel (Flutter is not on Maven Central). Values cross it as
// Flutter's standard codec allows; any other value is refused with IllegalArgumentException, as the
// codec refuses it. A handler's exception becomes an "error" reply, and a call is answered once.
package io.flutter.plugin.common;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each handler is wrapped so that its result checks the value and then answers only once.
 */
public class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, check(arguments)), callback);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (call, reply) -> {
            Result once = new Result() {
                private final AtomicBoolean done = new AtomicBoolean();

                private void submit() {
                    if (done.getAndSet(true)) {
                        throw new IllegalStateException("Reply already submitted");
                    }
                }

                @Override
                public void success(Object result) {
                    check(result);
                    submit();
                    reply.success(result);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    check(errorDetails);
                    submit();
                    reply.error(errorCode, errorMessage, errorDetails);
                }

                @Override
                public void notImplemented() {
                    submit();
                    reply.notImplemented();
                }
            };
            try {
                handler.onMethodCall(call, once);
            } catch (RuntimeException e) {
                // A thrown RuntimeException becomes an "error" reply with null details; Flutter
                // also logs the exception and sends its stack trace with that reply.
                once.error("error", e.getMessage(), null);
            }
        });
    }

    /** Returns value when Flutter's standard codec can carry it, else throws as the codec does. */
    public static Object check(Object value) {
        if (value == null || value instanceof Boolean || value instanceof Integer
                || value instanceof Long || value instanceof Short || value instanceof Byte
                || value instanceof Double || value instanceof Float || value instanceof BigInteger
                || value instanceof CharSequence || value instanceof byte[] || value instanceof int[]
                || value instanceof long[] || value instanceof double[] || value instanceof float[]) {
            return value;
        }
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                check(item);
            }
            return value;
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                check(entry.getKey());
                check(entry.getValue());
            }
            return value;
        }
        throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '"
                + value.getClass() + "'");
    }
}
