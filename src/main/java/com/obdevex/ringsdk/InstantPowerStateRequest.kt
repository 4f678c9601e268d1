/*
 * Sends a fixed two-byte power-state command via BtHelper.requestHex and suspends until the call
 * completes; no reply is returned here.
 */
package com.obdevex.ringsdk

import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.be.BtHelper
import com.android.ktx.coroutinescope.Ktx.runIo
import kotlinx.coroutines.CoroutineScope

/**
 * 请求设备实时电量状态
 */
suspend fun CoroutineScope.getInstantPowerState() {
    runIo {
        BtHelper.requestHex(
            ByteUtil.concatAll(
                byteArrayOf(0x39, 0x01)
            )
        )
    }.await()
}
