/*
 * Serializes the data map to JSON, sends it as a RetryQuest through Ktx.runIo and returns the
 * first non-null GetActxaJWTToken, or null.
 */
package com.obdevex.ringsdk.bloodglu

import com.android.ktx.coroutinescope.Ktx
import com.obdevex.ringsdk.bean.GetActxaJWTToken
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.toJsonString
import kotlinx.coroutines.delay

class BloodGluHelperCreateBloodGluUserResult(private val helper: BloodGluHelper, private val dataMap: Map<String, Any?>){

    // Tries the request up to maxRetry times, one second apart; gives up at once on IllegalArgumentException
    suspend operator fun invoke():GetActxaJWTToken? {
        // Serialized once, so every attempt sends the same JSON body.
        val json = dataMap.toJsonString()
        val maxRetry = 3
        var currentRetry = 0
        while (currentRetry < maxRetry){
            try {
                val response = Ktx.runIo(RetryQuest(json)).await()
                // A null response counts as a failed attempt and falls through to the delay and
                // retry.
                if (response != null){
                    logBx("response $response  retry$currentRetry")
                    return response
                }
            }catch (e: java.lang.Exception){
                logBx("request error $e  maxRetry$maxRetry  currentRetry$currentRetry")
                e.printStackTrace()
                if (e is IllegalArgumentException){
                    break
                }
            }
            // Also runs after the third failed attempt, so a full failure spends about three
            // seconds in delays before returning null.
            delay(1000L)
            currentRetry++
        }
        return null
    }
}
