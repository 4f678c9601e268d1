/*
 * Handles the device's answer to a touch-state change. On success it logs the requested touchMode
 * and touchSwitch, and otherwise it logs a failure line. In both cases it then resumes the waiting
 * coroutine with the raw boolean.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import android.util.Log

import com.mivarex.gswellness.hardware.composer.model.DeviceTouchState
import com.obdevex.aizo.ext.BooleanExt
import com.obdevex.aizo.ext.OtherWise
import com.obdevex.aizo.ext.Success
import com.obdevex.ringsdk.callback.BCallback

import kotlinx.coroutines.CancellableContinuation

class SetTouchStateCallback(
    private val continuation: CancellableContinuation<Boolean>,
    private val state: DeviceTouchState,
) : BCallback {

    override fun result(result: Boolean) {
        // Success wraps the Int returned by Log.i, so the success message, with both state fields,
        // is written while the value is built.
        val ext: BooleanExt<Int> = if (result) {
            Success(
                Log.i(
                    AizoSDKImpl.TAG,
                    "set touch state success，touchMode；${state.touchMode},touchSwitch:${state.touchSwitch}"
                )
            )
        } else {
            OtherWise
        }
        when (ext) {
            is Success -> {
                ext.data
            }

            OtherWise -> {
                Log.i(AizoSDKImpl.TAG, "set touch state failed")
            }
        }
        // The resume comes after logging in both cases, and the guard keeps a late or repeated
        // callback from resuming a finished continuation.
        if (continuation.isActive) {
            continuation.resume(result, onCancellation = SetTouchStateResultHandler)
        }
    }

}
