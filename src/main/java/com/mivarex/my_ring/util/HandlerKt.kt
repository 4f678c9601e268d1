package com.mivarex.my_ring.util

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** post and postDelay work, all dropped by removeAllHandlers. */
private val mainHandler = Handler(Looper.getMainLooper())

/** handlerPostDelay work (the connect timeout), which removeAllHandlers leaves alone. */
private val timeoutHandler = Handler(Looper.getMainLooper())

fun post(block: () -> Unit) = mainHandler.post(block)

fun postDelay(block: () -> Unit, delayMillis: Long) = mainHandler.postDelayed(block, delayMillis)

fun postDelay(block: () -> Unit) = postDelay(block, 100)

fun handlerPostDelay(runnable: Runnable, delayMillis: Int) = timeoutHandler.postDelayed(runnable, delayMillis.toLong())

fun handlerRemove(runnable: Runnable) = timeoutHandler.removeCallbacks(runnable)

fun removeAllHandlers() = mainHandler.removeCallbacksAndMessages(null)

private val silentScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Runs block on the IO dispatcher, fire and forget; an exception is logged and goes no further. */
fun launchSilent(block: suspend CoroutineScope.() -> Unit) = silentScope.launch {
    try {
        block()
    } catch (e: Exception) {
        loge("launchSilent", e)
    }
}
