/*
 * Single-method listener that receives the DeviceOtaInfo from a device OTA query.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.DeviceOtaInfo

interface DeviceOtaQueryCallback {
    fun OnDeviceOtaQueryResponse(otaInfo: DeviceOtaInfo)
}
