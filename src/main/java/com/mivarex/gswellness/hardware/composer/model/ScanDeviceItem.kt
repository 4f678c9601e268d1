/*
 * One scan result, where name, address and rssi may each be null.
 */
package com.mivarex.gswellness.hardware.composer.model

data class ScanDeviceItem(
    val deviceName: String?,
    val macAddress: String?,
    val rssi: Int?
)
