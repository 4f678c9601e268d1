/*
 * Finishes a suspended factory reset. Whatever result the SDK reports, listeners get the same
 * state codes used on disconnect, and the waiting coroutine resumes with true.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.hardware.composer.model.DeviceState
import com.obdevex.ringsdk.callback.BCallback
import kotlinx.coroutines.CancellableContinuation

class FactoryResetCallback(private val continuation: CancellableContinuation<Boolean>) : BCallback {
    override fun result(result: Boolean) {
        HwDispatcher.instance().notificationSender().onDeviceStateChanged(
                DeviceState(
                        -3,
                        0,
                        -7
                )
        )

        if (continuation.isActive) {
            // The SDK's result flag is not passed on; true is returned even when it is false.
            continuation.resume(true, onCancellation = FactoryResetResultHandler)
        }
    }
}
