/*
 * Bridges the service's current-sport-data callback to a suspended coroutine. The first report
 * with actionType 0 becomes a DailySportData, resumes the continuation and removes the
 * registration under callbackKey. Reports with any other actionType are ignored, and the callback
 * stays registered.
 */
package com.mivarex.gswellness.hardware.composer.huadu

import com.mivarex.gswellness.hardware.composer.huadu.adapter.HDServiceCallbackAdapter
import com.mivarex.gswellness.hardware.composer.model.DailySportData

import kotlinx.coroutines.CancellableContinuation

class CurrentSportDataCallback(
    private val continuation: CancellableContinuation<DailySportData>,
    private val sdk: HuaDuSDKImpl,
    private val callbackKey: String
) : HDServiceCallbackAdapter() {

    override fun onGetCurSportData(
        actionType: Int,
        timestamp: Long,
        step: Int,
        distance: Int,
        calorie: Int,
        sleepTime: Int,
        runningLength: Int,
        sportDaySteps: Int
    ) {
        if (actionType == 0) {
            // Only step, distance and calorie are kept, with step widened to Long; sleepTime,
            // runningLength and sportDaySteps are dropped.
            val sportData = DailySportData(
                timestamp = timestamp,
                step = step.toLong(),
                distance = distance,
                calorie = calorie
            )
            if (continuation.isActive) {
                // The lambda unregisters if the coroutine is cancelled while the resume is
                // delivered. The line after the if unregisters in every case, including when the
                // continuation is already inactive.
                continuation.resume(sportData) {
                    sdk.mServiceCallback.unregisterServiceCallback(callbackKey)
                }
            }
            sdk.mServiceCallback.unregisterServiceCallback(callbackKey)
        }
    }
}
