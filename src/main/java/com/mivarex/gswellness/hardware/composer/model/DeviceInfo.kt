/*
 * Carries a device's identifying fields, all nullable, with INVALID setting all six to null.
 */
package com.mivarex.gswellness.hardware.composer.model

data class DeviceInfo(
    val firmwareVersion: String?,
    val macAddress: String?,
    val serialNumber: String?,
    val vendorCode: String? = null,
    val productCode: String? = null,
    val crcResult: String? = null
) {

    /**
     * As a data class, any DeviceInfo with all six fields null equals INVALID.
     */
    companion object {

        /**
         * 无效对象
         */
        val INVALID = DeviceInfo(null, null, null, null, null, null)

    }

}
