/*
 * Pulls a multi-packet raw data transfer from the ring and passes the joined payload to
 * BePpiDataUtil.
 */
package com.obdevex.ringsdk.emotion

import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.be.BtHelper

/**
 * 原始数据（情绪 PPI 等）：CD 01 类型 日期(6) 上次测量ID(6) 应答频率 起始包号 → 戒指依次上报
 * CD 11 包号(2) 数据；每包回 CD 02 包号(2) 取下一包，以 CD 12 结束；收齐后交给 BePpiDataUtil
 */
object BeRawDataUtil {
    /**
     * Returns 0 if the first request fails or no data packet arrives, and otherwise whatever
     * handlePpiData returns.
     */
    suspend fun sendRawDataRequest(dataType: Int, day: Long, lastMeasureId: Long, ackFreq: Int, startNum: Int): Int {
        val packets = mutableListOf<ByteArray>()
        var reply = BtHelper.requestHex(
            ByteUtil.concatAll(byteArrayOf(0xCD.toByte(), 0x01, dataType.toByte()), AizoComUtil.getTimeByte(day),
                AizoComUtil.getTimeByte(lastMeasureId), byteArrayOf(ackFreq.toByte(), startNum.toByte())),
            byteArrayOf(0xCD.toByte())
        )
        // Loops while the reply is a CD 11 data frame. Any other reply, such as CD 12, or a null
        // reply ends the loop.
        while (reply != null && reply.size >= 4 && reply[1] == 0x11.toByte()) {
            // Bytes 0 to 3 hold the header and the packet number, so only the payload after them
            // is kept.
            packets.add(reply.copyOfRange(4, reply.size))
            // The acknowledgement echoes the packet number from bytes 2 and 3, and its reply is
            // the next frame.
            reply = BtHelper.requestHex(byteArrayOf(0xCD.toByte(), 0x02, reply[2], reply[3]), byteArrayOf(0xCD.toByte()))
        }
        // A null reply partway through discards every packet already received.
        if (reply == null || packets.isEmpty()) return 0
        return BePpiDataUtil.handlePpiData(dataType, ByteUtil.concatAll(*packets.toTypedArray()), lastMeasureId)
    }
}
