/*
 * Holds a device's connection state, battery level and connect code.
 */
package com.mivarex.gswellness.hardware.composer.model

data class DeviceState(
    val connectState: Int = 0,
    val batteryLevel: Int = 0,
    val connectCode: Int = 1001
) {
    /**
     * Returns true only for connectState -1, 0 or 1, so the default state counts as connected.
     */
    fun connected(): Boolean {
        return connectState == -1 || connectState == 0 || connectState == 1
    }
}
