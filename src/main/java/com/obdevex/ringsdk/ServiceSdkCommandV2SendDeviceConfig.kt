/*
 * Holds one DeviceConfig as a function object; invoking it with a DeviceConfigCallback hands that
 * callback the stored config.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.be.DeviceConfig
import com.obdevex.ringsdk.callback.DeviceConfigCallback

/**
 * 将设备配置分发给回调
 */
class ServiceSdkCommandV2SendDeviceConfig(private val bean: DeviceConfig) : (DeviceConfigCallback) -> Unit {
    override fun invoke(it: DeviceConfigCallback) {
        it.deviceConfig(bean)
    }
}
