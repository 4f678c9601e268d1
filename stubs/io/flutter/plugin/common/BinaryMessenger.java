// Stand-in for Flutter's BinaryMessenger (Flutter is not on Maven Central): only what the
// MethodChannel stand-in needs. Messages are method calls whose values passed MethodChannel.check.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Receives the calls that the other side sends on one channel. */
    interface BinaryMessageHandler {
        void onMessage(MethodCall call, MethodChannel.Result reply);
    }

    /** Sends a call to the Dart side; its answer comes back through reply, which may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    /** A null handler unregisters the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
