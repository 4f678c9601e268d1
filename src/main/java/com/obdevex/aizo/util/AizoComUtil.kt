/*
 * Converts between epoch milliseconds and the 6-byte local-time field used in commands, and
 * concatenates byte arrays.
 */
package com.obdevex.aizo.util

import java.util.Calendar

/**
 * 指令中的时间：年(2 字节大端)、月、日、时、分，共 6 字节，按本地时区
 */
object AizoComUtil {
    fun getTimeByte(timeInMillis: Long): ByteArray {
        val c = Calendar.getInstance().apply { this.timeInMillis = timeInMillis }
        val year = c.get(Calendar.YEAR)
        return byteArrayOf(
            (year shr 8).toByte(), year.toByte(), (c.get(Calendar.MONTH) + 1).toByte(),
            c.get(Calendar.DAY_OF_MONTH).toByte(), c.get(Calendar.HOUR_OF_DAY).toByte(),
            c.get(Calendar.MINUTE).toByte()
        )
    }

    fun getTimeLong(bytes: ByteArray): Long {
        // Input shorter than six bytes gives 0 instead of throwing; bytes after the sixth are
        // ignored.
        if (bytes.size < 6) return 0L
        val u = bytes.map { it.toInt() and 0xFF }
        return Calendar.getInstance().apply {
            // clear makes seconds and milliseconds 0. A round trip through getTimeByte and
            // getTimeLong therefore turns 10:30:45.123 into 10:30:00.000.
            clear()
            set((u[0] shl 8) or u[1], u[2] - 1, u[3], u[4], u[5], 0)
        }.timeInMillis
    }
}

object ByteUtil {
    fun concatAll(vararg arrays: ByteArray): ByteArray =
        arrays.fold(ByteArray(0)) { all, a -> all + a }
}
