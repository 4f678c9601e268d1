/*
 * Record of a bound device, plus the current MAC, which is empty when DeviceManager has no current
 * device.
 */
package com.obdevex.ringsdk.be

/** 绑定的设备 */
class BeDevice {
    var mac: String = ""
    var name: String = ""
}

/** 当前绑定设备的 MAC，未绑定时为空 */
val currentMac: String
    /**
     * Renamed for Java, because the default getter name would clash with getCurrentMac.
     */
    @JvmName("currentMacValue")
    get() = getCurrentMac()

fun getCurrentMac(): String = DeviceManager.currentDevice?.mac ?: ""
