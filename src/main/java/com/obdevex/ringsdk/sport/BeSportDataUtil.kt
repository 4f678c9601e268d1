/*
 * Parses sport bytes from the ring into SportLiveData and SportRecord. Each input is split into
 * big-endian fields, which are then scaled to their units.
 */
package com.obdevex.ringsdk.sport

import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.ringsdk.bean.SportLiveData
import com.obdevex.ringsdk.bean.SportRecord

object BeSportDataUtil {
    /**
     * 16 字节明细：开始后秒数(4) 步数(2) 热量(2, 0.1 千卡) 距离(2, 米) 配速(2, 秒/千米)
     * 速度(2, 0.01 千米/时) 步频 心率
     */
    fun parseSportDetailBytes(sportId: Long, sportType: Int, bytes: ByteArray): SportLiveData? {
        // Only a detail of exactly 16 bytes is parsed; any other length gives null.
        if (bytes.size != 16) return null
        val p = bytes.split(4, 2, 2, 2, 2, 2, 1, 1).map { it.toIntBig() }
        // The sample time is sportId plus the elapsed seconds in milliseconds, for example 1000000
        // + 30 s = 1030000. A calorie field of 125 becomes 12.5, and a speed of 850 becomes 8.5.
        return SportLiveData(sportId, sportType, 1, sportId + p[0] * 1000L, p[1], p[2] / 10f, p[3].toFloat(),
            p[4].toFloat(), p[5] / 100f, p[6], p[7])
    }

    /**
     * 运动记录：运动ID(6) 时长(4, 秒) 步数(4) 热量(2, 0.1 千卡) 距离(4, 米) 平均/最大/最小心率；
     * 不足时为 null
     */
    fun parseSportRecordBytes(bytes: ByteArray): SportRecord? {
        // 23 is the sum of the field widths: 6 + 4 + 4 + 2 + 4 + 1 + 1 + 1.
        if (bytes.size < 23) return null
        val p = bytes.split(6, 4, 4, 2, 4, 1, 1, 1)
        val sportId = AizoComUtil.getTimeLong(p[0])
        val duration = p[1].toIntBig().toLong()
        val v = p.map { it.toIntBig() }
        // The start time equals sportId, and the end adds the duration in milliseconds, so 600 s
        // gives sportId + 600000. The record's first field is read only as a time, not as a
        // number.
        return SportRecord(sportId, sportId, sportId + duration * 1000, duration, 0, v[2], v[3] / 10f, v[4].toFloat(),
            0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0, 0, 0, v[5], v[6], v[7])
    }
}
