/*
 * Bridges a boolean pairing result into a suspended coroutine. It logs the outcome, then resumes
 * the continuation with that same value, attaching the success or failure cancellation handler to
 * match.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import android.util.Log

import kotlinx.coroutines.CancellableContinuation

internal class PairingDeviceResultHandler(
    private val continuation: CancellableContinuation<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (result) {
            Log.i(AizoSDKImpl.TAG, "Device paired successfully")
            // isActive turns false once the continuation is resumed or cancelled, and resuming
            // twice would throw, so any later result is dropped.
            if (continuation.isActive) {
                continuation.resume(true, onCancellation = PairingDeviceSuccessHandler)
            }
        } else {
            Log.i(AizoSDKImpl.TAG, "Failed to pair device")
            if (continuation.isActive) {
                continuation.resume(false, onCancellation = PairingDeviceFailureHandler)
            }
        }
    }
}
