package com.mivarex.my_ring

import android.os.Looper
import com.mivarex.gswellness.ring.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import lib.linktop.carering.api.CareRingManager
import lib.linktop.carering.api.OnHistoricalDataListener
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The app started as Android starts it, with Dart's side of my_ring played by the test. */
abstract class PluginHarness {

    protected lateinit var activity: MainActivity
    protected val toDart = ArrayList<Pair<String, Any?>>()

    @Before
    fun startAsTheAppDoes() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.flutterEngine.dartExecutor.setDartSide { _, call, reply ->
            toDart.add(call.method to call.arguments)
            reply.success(null)
        }
        // One JVM plays many app starts, but MainViewModel stays from the first: the ring manager
        // of this start gets its history listener, as the one of the first start did.
        val listener = MainViewModel::class.java.getDeclaredField("onHistoricalDataListener")
            .apply { isAccessible = true }.get(MainViewModel.get()) as OnHistoricalDataListener
        CareRingManager.get().healthApi().setOnHistoricalDataListener(listener)
    }

    /** Values posted to the main looper reach their observers before the next start. */
    @After
    fun deliverWhatIsPosted() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun call(method: String, args: Map<String, Any?>? = null): Any? = callLater(method, args)()

    /** The reply as it stands when the returned function is called. */
    protected fun callLater(method: String, args: Map<String, Any?>? = null): () -> Any? {
        var reply: Any? = "(no reply)"
        activity.flutterEngine.dartExecutor.handleMessageFromDart("my_ring",
            MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(code: String, message: String?, details: Any?) { reply = "error $code $message" }
                override fun notImplemented() { reply = "notImplemented" }
            })
        return { reply }
    }

    /** Runs the main looper while background work goes on, until [done]; fails, naming [what], after [seconds]. */
    protected fun waitFor(seconds: Int = 30, what: String = "the condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        }
        throw AssertionError("timed out waiting for $what; sent to Dart: $toDart")
    }

    protected fun sent(method: String) = toDart.filter { it.first == method }.map { it.second }

    protected fun Any?.data() = (this as Map<*, *>)["data"] as String
}
