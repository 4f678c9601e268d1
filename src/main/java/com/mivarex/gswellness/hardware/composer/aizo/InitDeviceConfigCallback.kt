/*
 * Receives the device configuration from the SDK and only logs its isTouchSet flag; nothing else
 * in the bean is used.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import com.obdevex.ringsdk.be.DeviceConfig
import com.obdevex.ringsdk.callback.DeviceConfigCallback
import com.obdevex.ringsdk.ext.logIx

class InitDeviceConfigCallback : DeviceConfigCallback {
    override fun deviceConfig(bean: DeviceConfig) {
        bean.isTouchSet.logIx("isTouchSet")
    }
}
