/*
 * Reads the emotion measurement interval from EmotionIntervalHelper inside runIo and passes the
 * awaited value to callback.result.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.callback.ICallback
import com.obdevex.ringsdk.emotion.EmotionIntervalHelper
import com.android.ktx.coroutinescope.Ktx.runIo
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.reportEmotionMeasureInterval(callback: ICallback) {
    val data = runIo {
        EmotionIntervalHelper.getInterval()
    }.await()
    callback.result(data)
}
