/*
 * Firmware and product identifiers. checkDeviceAuthority sends platform, modelName, fwmVersion and
 * productSn to the server.
 */
package com.obdevex.ringsdk.bean

data class FirmwareParams(
    val platform: String,
    val brandName: String,
    val modelName: String,
    val fwmVersion: String,
    val resVersion: String,
    val batteryCode: String,
    val productSn: String,
    val reserved: String
)
