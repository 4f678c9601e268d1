/*
 * Makes up to three attempts at the user-update request and returns the first non-null UserUpdate,
 * or null if every attempt fails. The map is serialized to JSON once and reused for each
 * helper.retryQuest call on the IO dispatcher.
 */
package com.obdevex.ringsdk.bloodglu

import com.android.ktx.coroutinescope.Ktx
import com.obdevex.ringsdk.bean.UserUpdate
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.toJsonString
import kotlinx.coroutines.delay

internal class UpdateBloodGluUserResult(
    private val helper: BloodGluHelper,
    private val dataMap: Map<String, Any?>
) {

    suspend fun run(): UserUpdate? {
        val reqData = dataMap.toJsonString()
        val maxRetry = 3
        for (retry in 0 until maxRetry) {
            try {
                val reqResult = Ktx.runIo {
                    helper.retryQuest<UserUpdate>(reqData)
                }.await() as UserUpdate?
                if (reqResult != null) {
                    logBx("response $reqResult  retry$retry")
                    return reqResult
                }
            } catch (e: Exception) {
                logBx("request error $e  maxRetry$maxRetry  currentRetry$retry")
                e.printStackTrace()
                // This exception type ends the attempts at once with null. Other exceptions fall
                // through to the one-second wait and the next attempt.
                if (e is IllegalArgumentException) {
                    return null
                }
            }
            // wait before the next attempt after an empty result or a failure
            delay(1000)
        }
        // The third failed attempt also waits first, so total failure takes at least three
        // seconds.
        return null
    }

}
