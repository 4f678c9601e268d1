package com.obdevex.ringsdk

import com.obdevex.ringsdk.be.BtHelper

// sends 10 09 <type> and waits for the 20 09 reply
internal suspend fun deviceSetResult(type: Int) =
    BtHelper.requestHex(byteArrayOf(0x10, 0x09, type.toByte()), byteArrayOf(0x20, 0x09), 10000L)
