package com.mivarex.gswellness.ring

import android.os.Looper
import com.blankj.utilcode.util.Utils
import com.mivarex.analyticssdk.BsAnalyticsConfigure
import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.analyticssdk.database.EventConfigDatabaseManager
import com.mivarex.gswellness.ring.network.NetworkNativePlugin
import com.mivarex.gswellness.ring.plugin.BmsPlugin
import com.mivarex.gswellness.ring.plugin.BsAccountHelper
import com.mivarex.gswellness.ring.videoupload.UploadManagerPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The tests' Dart side: starts MainActivity as Android does, calls a channel through the engine's
 * DartExecutor and keeps each call that the native side sends to Dart.
 */
class Dart {
    val activity: MainActivity
    val received = mutableListOf<MethodCall>()

    init {
        // each test is a fresh process: the singletons the program keeps start empty
        for ((type, field) in listOf(BmsPlugin::class.java to "instance", NetworkNativePlugin::class.java to "instance",
            UploadManagerPlugin::class.java to "instance", BsAccountHelper::class.java to "mSharkApi",
            BsAnalyticsConfigure::class.java to "mInstance", BsEventAgent::class.java to "mInstance",
            EventConfigDatabaseManager::class.java to "mInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Utils.init(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.flutterEngine.dartExecutor.setDartSide { _, call, reply ->
            received.add(call)
            reply.success(null)
        }
        // what the start sent before this side listened (my_ring's firmware question) is not the tests'
        received.clear()
    }

    /** The reply, waiting up to waitMs (running pump meanwhile) for one that comes from background work. */
    fun call(channel: String, method: String, args: Any? = null, waitMs: Long = 0,
             pump: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() }): Any? {
        var reply: Any? = "(no reply)"
        var answered = false
        activity.flutterEngine.dartExecutor.handleMessageFromDart(channel, MethodCall(method, args),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result; answered = true }
                override fun error(code: String, message: String?, details: Any?) { reply = "error $code"; answered = true }
                override fun notImplemented() { reply = "notImplemented"; answered = true }
            })
        shadowOf(Looper.getMainLooper()).idle()
        val end = System.currentTimeMillis() + waitMs
        while (!answered && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            pump()
        }
        return reply
    }

    /** Runs the main looper until done holds (e.g. on what native sent to Dart); fails if that takes 30 s. */
    fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; Dart got ${received.map { it.method }}")
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
