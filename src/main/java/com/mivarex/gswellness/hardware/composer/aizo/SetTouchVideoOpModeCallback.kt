/*
 * Maps the integer status from a touch video op mode request onto a boolean coroutine result. It
 * logs the raw code, then resumes with true only for 1 and with false for any other value.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import android.util.Log

import com.obdevex.ringsdk.callback.ICallback

import kotlinx.coroutines.CancellableContinuation

class SetTouchVideoOpModeCallback(
    private val continuation: CancellableContinuation<Boolean>,
) : ICallback {

    override fun result(op: Int) {
        Log.i(AizoSDKImpl.TAG, "send touch video op mode result $op")
        // Example: op 1 resumes with true, while op 0 or -1 resumes with false.
        if (op == 1) {
            if (continuation.isActive) {
                continuation.resume(true, onCancellation = SetTouchVideoOpModeSuccessHandler)
            }
        } else {
            if (continuation.isActive) {
                continuation.resume(false, onCancellation = SetTouchVideoOpModeFailureHandler)
            }
        }
    }

}
