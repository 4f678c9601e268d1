/*
 * Suspending pass-through that hands the OTA query to OtaQueryManager unchanged.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.bean.FirmwareParams
import com.obdevex.ringsdk.ota.OtaQueryManager

suspend fun requestDeviceOtaInfo(deviceInfo: FirmwareParams) = OtaQueryManager.queryOtaInfo(deviceInfo)
