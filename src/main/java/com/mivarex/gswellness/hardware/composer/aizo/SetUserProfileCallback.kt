/*
 * Passes the device's user-profile result straight to the waiting coroutine, unless that
 * continuation has already been resumed or cancelled.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import com.obdevex.ringsdk.callback.BCallback

import kotlinx.coroutines.CancellableContinuation

class SetUserProfileCallback(
    private val continuation: CancellableContinuation<Boolean>,
) : BCallback {

    override fun result(result: Boolean) {
        if (continuation.isActive) {
            continuation.resume(result, onCancellation = SetUserProfileResultHandler)
        }
    }

}
