package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.DeviceAuthResult
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.util.The3rdAuthUtil

// Checks whether the connected device is authorized, based on its firmware parameters
internal suspend fun checkMacAuthorityResult(): DeviceAuthResult {
    // Firmware parameters are read fresh on every call, not cached here.
    return The3rdAuthUtil.checkDeviceAuthority(DeviceManager.getFirmwareParams())
}
