/*
 * Receives the device configuration, such as whether touch settings are supported.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.be.DeviceConfig

interface DeviceConfigCallback {
    fun deviceConfig(config: DeviceConfig)
}
