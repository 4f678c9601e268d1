/*
 * Reads and writes an emotion interval on the ring through BtHelper.requestHex on an IO
 * dispatcher.
 */
package com.obdevex.ringsdk.emotion

import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.be.BtHelper
import com.android.ktx.coroutinescope.Ktx.runIo

object EmotionIntervalHelper {
    suspend fun getInterval(): Int {
        val res = runIo { BtHelper.requestHex(byteArrayOf(0x11, 0x20), 8480) }.await()
        // No reply or a reply with fewer than four parts yields 0.
        if (res == null) return 0
        val parts = res.split()
        if (parts.size < 4) return 0
        // The interval comes from the third part.
        return parts[2].toIntBig()
    }

    suspend fun setInterval(interval: Int): Boolean {
        val res = runIo {
            BtHelper.requestHex(
                ByteUtil.concatAll(byteArrayOf(0x11, 0x21), 12.toByteBig(), interval.toByteBig(2)),
                8481
            )
        }.await()
        if (res == null) return false
        if (res.size < 4) return false
        // Success needs the reply's third byte to echo 12 and the fourth to be 1. For example,
        // [.., .., 12, 1] returns true and [.., .., 12, 0] returns false.
        if (res[2].toInt() != 12) return false
        if (res[3].toInt() != 1) return false
        return true
    }
}
