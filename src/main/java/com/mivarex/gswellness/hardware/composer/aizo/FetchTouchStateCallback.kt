/*
 * Resumes the waiting coroutine with the SDK's raw integer result. It does this only while the
 * coroutine is still active, and uses an empty cancellation handler.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import com.obdevex.ringsdk.callback.ICallback
import kotlinx.coroutines.CancellableContinuation

class FetchTouchStateCallback(private val continuation: CancellableContinuation<Int>) : ICallback {
    override fun result(r: Int) {
        if (continuation.isActive) {
            continuation.resume(r, onCancellation = FetchTouchStateResultHandler)
        }
    }
}
