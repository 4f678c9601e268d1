/*
 * Holds an OTA reply: a count of new packages and a nullable list of packages.
 */
package com.obdevex.ringsdk.bean

data class DeviceOtaHttpResp(
    val newotapacknum: Int,
    val otapacks: List<DeviceOtaPack>?
)
