/*
 * Reports whether the heart-rate measurement interval was set. It logs a success or failure
 * message, then resumes the waiting coroutine with the device's boolean unchanged.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import android.util.Log

import com.obdevex.ringsdk.callback.BCallback

import kotlinx.coroutines.CancellableContinuation

class SetHrMeasureTimeCallback(
    private val continuation: CancellableContinuation<Boolean>,
) : BCallback {

    override fun result(result: Boolean) {
        if (result) {
            Log.i(AizoSDKImpl.TAG, "心率设置间隔成功！")
        } else {
            Log.i(AizoSDKImpl.TAG, "心率设置间隔失败！")
        }
        // The guard skips a resume after cancellation or an earlier result, either of which would
        // otherwise throw.
        if (continuation.isActive) {
            continuation.resume(result, onCancellation = SetHrMeasureTimeResultHandler)
        }
    }

}
