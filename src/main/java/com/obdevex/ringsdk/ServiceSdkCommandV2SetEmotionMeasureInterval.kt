/*
 * Applies a new emotion measurement interval through EmotionIntervalHelper inside runIo, then
 * reports the awaited outcome to the caller's BCallback.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.emotion.EmotionIntervalHelper
import com.android.ktx.coroutinescope.Ktx.runIo

/**
 * 设置情绪测量间隔
 */
suspend fun setEmotionMeasureInterval(callback: BCallback, interval: Int) {
    val result = runIo {
        EmotionIntervalHelper.setInterval(interval)
    }.await()
    // This runs after await, in the caller's coroutine context rather than inside runIo.
    callback.result(result)
}
