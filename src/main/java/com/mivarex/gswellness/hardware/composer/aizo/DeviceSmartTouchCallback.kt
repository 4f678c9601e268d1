/*
 * Completes a suspended request for the ring's touch settings. When the SDK delivers the
 * smart-touch bean, its app switch and mode become a DeviceTouchState, which is resumed into the
 * waiting coroutine.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import com.mivarex.gswellness.hardware.composer.model.DeviceTouchState
import com.obdevex.ringsdk.bean.DeviceSmartTouchMode
import com.obdevex.ringsdk.callback.DeviceSmartTouchModeCallback
import com.obdevex.ringsdk.ext.logIx
import kotlinx.coroutines.CancellableContinuation

class DeviceSmartTouchCallback(private val continuation: CancellableContinuation<DeviceTouchState>) :
    DeviceSmartTouchModeCallback {
    override fun deviceSmartTouch(bean: DeviceSmartTouchMode) {
        "触控应用开关状态${bean.touchAppSwitch};mode${bean.touchMode}".logIx()
        // Skips resuming when the coroutine was already cancelled or completed by an earlier
        // delivery.
        if (continuation.isActive) {
            continuation.resume(
                DeviceTouchState(bean.touchAppSwitch, bean.touchMode),
                onCancellation = GetTouchStateResultHandler
            )
        }
    }
}
