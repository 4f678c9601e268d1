/*
 * Runs the fetch-reason command through runIo and waits for it, ignoring the reply.
 */
package com.obdevex.ringsdk

import com.android.ktx.coroutinescope.Ktx.runIo

suspend fun fetchReason() {
    runIo { fetchReasonCommand() }.await()
}
