/*
 * Collects per-day records from the service and resumes a suspended caller when the matching end
 * signal arrives. onGetDataByDay keeps only records with actionType 1, and each one overwrites the
 * last. onGetDataByDayEnd with datatype 1 resumes with the latest record and unregisters
 * callbackKey.
 */
package com.mivarex.gswellness.hardware.composer.huadu

import com.mivarex.gswellness.hardware.composer.huadu.adapter.HDServiceCallbackAdapter
import com.mivarex.gswellness.hardware.composer.model.DailySportData

import kotlinx.coroutines.CancellableContinuation

class SportDataByDayCallback(
    defaultDate: Long,
    private val continuation: CancellableContinuation<DailySportData>,
    private val sdk: HuaDuSDKImpl, private val callbackKey: String
) : HDServiceCallbackAdapter() {
    /**
     * Starts as a zero record for defaultDate, which is what the caller receives if no actionType
     * 1 record arrives before the end signal.
     */
    var latestData = DailySportData(defaultDate, 0, 0, 0)

    override fun onGetDataByDay(actionType: Int, timerstamp: Long, step: Int, heartrate: Int) {
        if (actionType == 1) {
            // heartrate is dropped, and distance and calorie are always 0. Records with 500 and
            // then 800 steps leave 800 as the result.
            latestData = DailySportData(timestamp = timerstamp, step = step.toLong(), distance = 0, calorie = 0)
        }
    }

    override fun onGetDataByDayEnd(datatype: Int, status: Long) {
        if (datatype == 1) {
            if (continuation.isActive) {
                continuation.resume(latestData) { sdk.mServiceCallback.unregisterServiceCallback(callbackKey) }
            }
            sdk.mServiceCallback.unregisterServiceCallback(callbackKey)
        }
    }
}
