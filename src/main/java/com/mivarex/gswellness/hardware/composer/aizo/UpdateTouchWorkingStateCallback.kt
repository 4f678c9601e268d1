/*
 * Turns the ring SDK's touch-state status callback into a coroutine resume: status 1 gives true,
 * any other status gives false.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import com.obdevex.ringsdk.callback.ICallback
import kotlinx.coroutines.CancellableContinuation

class UpdateTouchWorkingStateCallback(private val continuation: CancellableContinuation<Boolean>) : ICallback {

    override fun result(status: Int) {
        // Skips a continuation that is already cancelled or resumed.
        if (continuation.isActive) {
            continuation.resume(status == 1, UpdateTouchWorkingStateErrorHandler)
        }
    }
}
