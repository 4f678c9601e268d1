/*
 * Builds and sends sport commands over BtHelper. Start, pause, resume, stop, stop-with-record and
 * status each send a 95 0x request and wait for a 95 1x reply. The record request is sent without
 * waiting for a reply, and the live-data request is only built here, not sent. Status results
 * become SportStatusCallback calls, and a failed query is reported as no sport with type 0 and ID
 * 0.
 */
package com.obdevex.ringsdk.sport

import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.bean.SportStatus
import com.obdevex.ringsdk.callback.SportStatusCallback

/** 运动记录向前查询的秒数 */
const val TIME_DIFFERENCE = 0L

/**
 * 运动指令：95 0x 运动ID(6) 类型 → 应答 95 1x 运动ID(6) 结果（1 成功，3 已结束）
 */
object SportHelp {
    /**
     * The reply prefix is the op plus 0x10, so pause, with op 0x03, waits for 95 13. The sport ID
     * is encoded by AizoComUtil.getTimeByte.
     */
    internal suspend fun sportCommand(op: Int, sportType: Int, sportId: Long): ByteArray? = BtHelper.requestHex(
        ByteUtil.concatAll(byteArrayOf(0x95.toByte(), op.toByte()), AizoComUtil.getTimeByte(sportId), byteArrayOf(sportType.toByte())),
        byteArrayOf(0x95.toByte(), (op + 0x10).toByte())
    )

    /**
     * Ops 0x03 to 0x05 are pause, resume and stop. Start (0x02) and stop-with-record (0x06) are
     * the file-level functions below.
     */
    suspend fun sendSportPause(sportType: Int, sportId: Long) = sportCommand(0x03, sportType, sportId)

    suspend fun sendSportResume(sportType: Int, sportId: Long) = sportCommand(0x04, sportType, sportId)

    suspend fun sendSportStop(sportType: Int, sportId: Long) = sportCommand(0x05, sportType, sportId)

    /** 实时数据请求，应答号 0x9646：96 46 运动ID(6) 类型 状态 再每 16 字节一条明细 */
    fun getRealSportDataForRing(sportType: Int, sportId: Long): ByteArray =
        ByteUtil.concatAll(byteArrayOf(0x96.toByte(), 0x46), AizoComUtil.getTimeByte(sportId), byteArrayOf(sportType.toByte()))
}

/** 运动状态：95 01 → 95 11 是否有运动 类型 运动ID(6, 无运动时全 0) */
internal suspend fun sportStatusBytes(): ByteArray? =
    BtHelper.requestHex(byteArrayOf(0x95.toByte(), 0x01), byteArrayOf(0x95.toByte(), 0x11))

/**
 * Op 0x02 waits for a 95 12 reply.
 */
internal suspend fun sportStartBytes(sportType: Int, sportId: Long) = SportHelp.sportCommand(0x02, sportType, sportId)

/**
 * Op 0x06 waits for a 95 16 reply.
 */
internal suspend fun sportStopAndGetRecordBytes(sportType: Int, sportId: Long) = SportHelp.sportCommand(0x06, sportType, sportId)

/** 请求 zeroSecond 当天起的运动记录（最多 count 条），记录由 95 17 帧上报 */
internal suspend fun sportRecordRequest(zeroSecond: Long, count: Int) = BtHelper.requestVoid(
    byteArrayOf(0x95.toByte(), 0x07, (zeroSecond shr 24).toByte(), (zeroSecond shr 16).toByte(),
        (zeroSecond shr 8).toByte(), zeroSecond.toByte(), count.toByte())
)

/**
 * Passes the fields through unchanged, with haveSport becoming sportStatus.
 */
internal fun sportStatusSuccess(callback: SportStatusCallback, haveSport: Int, type: Int, sportId: Long) =
    callback.status(SportStatus(haveSport, type, sportId))

/** 查询失败按无运动回报 */
internal fun sportStatusFailure(callback: SportStatusCallback) = callback.status(SportStatus(0, 0, 0L))
