/*
 * Sends a health-data request via BtHelper.requestHex and suspends until it completes.
 */
package com.obdevex.ringsdk

import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.be.BtHelper
import com.android.ktx.coroutinescope.Ktx.runIo
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.getHealthData(timeInMills: Long) {
    //指令头 0xCC 0x61，后接时间字节
    runIo {
        // The payload is the two header bytes followed by the time bytes built from timeInMills.
        BtHelper.requestHex(
            ByteUtil.concatAll(
                byteArrayOf(0xCC.toByte(), 0x61),
                AizoComUtil.getTimeByte(timeInMills)
            )
        )
    }.await()
}
