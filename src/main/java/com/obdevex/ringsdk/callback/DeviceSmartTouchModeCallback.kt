/*
 * Receives the smart touch switch and mode read from the device.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.DeviceSmartTouchMode

interface DeviceSmartTouchModeCallback {
    fun deviceSmartTouch(bean: DeviceSmartTouchMode)
}
