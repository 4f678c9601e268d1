/*
 * Runs the OTA query for the given firmware parameters through runIo and passes the awaited result
 * to the callback.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.bean.DeviceOtaInfo
import com.obdevex.ringsdk.bean.FirmwareParams
import com.obdevex.ringsdk.callback.DeviceOtaQueryCallback
import com.android.ktx.coroutinescope.Ktx.runIo
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.reportDeviceOtaInfo(callback: DeviceOtaQueryCallback, deviceInfo: FirmwareParams){
    val deviceOtaInfo: DeviceOtaInfo = runIo {
        requestDeviceOtaInfo(deviceInfo)
    }.await()
    // Not reached if the awaited query throws.
    callback.OnDeviceOtaQueryResponse(deviceOtaInfo)
}
