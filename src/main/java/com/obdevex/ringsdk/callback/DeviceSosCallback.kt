/*
 * Receives an SOS state and the time the device reported it.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.sos.DeviceSos

interface DeviceSosCallback {
    fun deviceSos(sos: DeviceSos)
}
