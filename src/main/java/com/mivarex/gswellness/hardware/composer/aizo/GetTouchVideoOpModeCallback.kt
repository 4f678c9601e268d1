/*
 * Converts the SDK's integer result into a TouchVideoOpMode through findByValue and logs the raw
 * value. It resumes the waiting coroutine with that mode if the coroutine is still active.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import android.util.Log
import com.mivarex.gswellness.hardware.composer.constants.TouchVideoOpMode
import com.obdevex.ringsdk.callback.ICallback
import kotlinx.coroutines.CancellableContinuation

class GetTouchVideoOpModeCallback(private val continuation: CancellableContinuation<TouchVideoOpMode>) :
    ICallback {
    override fun result(r: Int) {
        Log.i(AizoSDKImpl.TAG, "get touch video op mode result $r")
        // The lookup runs before the active check, so it happens even when no coroutine is
        // waiting.
        val mode = TouchVideoOpMode.findByValue(r)
        if (continuation.isActive) {
            continuation.resume(mode, onCancellation = GetTouchVideoOpModeResultHandler)
        }
    }
}
