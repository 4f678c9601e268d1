/*
 * Builds a command from 0xAB and 0x11 with AizoComHelp.getCommod and sends it with
 * BtHelper.requestHex.
 */
package com.obdevex.ringsdk

import com.obdevex.aizo.commend.AizoComHelp
import com.obdevex.ringsdk.be.BtHelper

internal suspend fun fetchReasonCommand() =
    BtHelper.requestHex(
        AizoComHelp.getCommod(
            0xAB.toByte(),
            0x11.toByte()
        )
    )
