package lib.linktop.carering

import android.os.Handler
import android.os.Looper

/**
 * Bound to the main looper, so every runnable posted here runs on the UI thread, whichever thread
 * posts it.
 */
val uiHandler = Handler(Looper.getMainLooper())

/**
 * @Description  放入UI线程执行
 * @param runnable
 *
 */
fun post(runnable: Runnable) = uiHandler.post(runnable)

/**
 * @Description   延时执行
 * @param runnable runnable
 * @param delayMillis 延时时间
 *
 */
fun postDelayed(
    runnable: Runnable,
    delayMillis: Long
) = uiHandler.postDelayed(runnable, delayMillis)

/**
 * @Description   延时100ms执行
 * @param runnable runnable
 *
 */
fun postDelayed(
    runnable: Runnable,

    ) = postDelayed(runnable,100)

/**
 * @Description   移除指定的runnable
 * @param runnable runnable
 *
 */
fun removePostCallback(runnable: Runnable) = uiHandler.removeCallbacks(runnable)
