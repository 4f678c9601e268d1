/*
 * Sends a raw emotion-data request through BeRawDataUtil and suspends until it completes; no
 * result is returned to the caller.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.emotion.BeRawDataUtil
import com.obdevex.ringsdk.ext.cleanDay
import com.android.ktx.coroutinescope.Ktx.runIo
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.getEmotion(date: Long, lastMeasureId: Long) {
    runIo {
        BeRawDataUtil.sendRawDataRequest(6, date.cleanDay(), lastMeasureId, 5, 1)
    }.await()
}
