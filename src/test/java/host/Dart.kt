package host

import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/**
 * Plays Dart for a test: sends method on channel and returns the reply ("notImplemented",
 * "error CODE", or the value), running the main looper until it comes or waitMs has passed.
 */
fun FlutterActivity.callFromDart(channel: String, method: String, args: Any? = null, waitMs: Long = 2000): Any? {
    var reply: Any? = "(no reply)"
    var answered = false
    flutterEngine.dartExecutor.handleMessageFromDart(channel, MethodCall(method, args), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result; answered = true }
        override fun error(code: String, message: String?, details: Any?) { reply = "error $code"; answered = true }
        override fun notImplemented() { reply = "notImplemented"; answered = true }
    })
    val end = System.currentTimeMillis() + waitMs
    while (!answered && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return reply
}
