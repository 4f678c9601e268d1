/*
 * Sends a three-byte SOS on/off frame through BtHelper inside runIo and logs whether the device
 * reply confirms success.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.ext.logIx
import com.android.ktx.coroutinescope.Ktx.runIo

/**
 * 设置设备SOS开关
 */
suspend fun setDeviceSos(open: Boolean) {
    val result =
        runIo {

// 0x81, 0x32, sos_enable (0 = close, 1 = open)

            val ss = byteArrayOf(0x81.toByte(), 0x32.toByte(), if (open) 1.toByte() else 0.toByte())
            // requestHex gets 0x8242 alongside the frame; a null response means failure.
            val dr = BtHelper.requestHex(ss, 0x8242)
            if (dr != null) {
                // Success needs at least three bytes with byte 2 equal to 1, so a two-byte reply
                // yields false instead of throwing.
                return@runIo dr.size >= 3 && dr[2] == 0x01.toByte()
            }
            return@runIo false
        }.await()
    "SOS开关：${result}".logIx()
}
