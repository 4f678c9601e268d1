/*
 * Runs sendCallEvent inside runIo and suspends until that call has finished.
 */
package com.obdevex.ringsdk

import com.android.ktx.coroutinescope.Ktx.runIo

internal suspend fun runCallEvent(eventType: Int) {
    runIo {
        sendCallEvent(eventType);
    }.await();
}
