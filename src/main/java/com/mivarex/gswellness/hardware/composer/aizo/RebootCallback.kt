/*
 * Turns the device's reboot callback into a coroutine resume, so the waiting caller completes with
 * true once the device answers.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import com.obdevex.ringsdk.callback.BCallback

import kotlinx.coroutines.CancellableContinuation

class RebootCallback(
    private val continuation: CancellableContinuation<Boolean>,
) : BCallback {

    // Resumes with true whatever the device reports.
    override fun result(result: Boolean) {
        if (continuation.isActive) {
            continuation.resume(true, onCancellation = RebootResultHandler)
        }
    }

}
