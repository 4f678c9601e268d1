/*
 * Counts whole calendar days between two millisecond times, capped at 7.
 */
package com.mivarex.gswellness.hardware.composer.huadu.utils

import java.util.Calendar

object HDTimeUtils {

    /**
     * 获取两个时间之间的天数跨度(endTime - startTime)
     */
    fun dayDifference(startTime: Long, endTime: Long) : Int {
        // A range that does not increase gives 0; a start of 0 or less gives the cap of 7.
        if (startTime >= endTime) {
            return 0
        }

        if (startTime <= 0L) {
            return 7
        }

        // Both ends are truncated to local midnight, so 23:00 on one day to 01:00 on the next
        // counts as 1 day, not 0.
        val startCalendar = Calendar.getInstance()
        startCalendar.timeInMillis = startTime
        startCalendar[Calendar.HOUR_OF_DAY] = 0
        startCalendar[Calendar.MINUTE] = 0
        startCalendar[Calendar.SECOND] = 0
        startCalendar[Calendar.MILLISECOND] = 0

        val endCalendar = Calendar.getInstance()
        endCalendar.timeInMillis = endTime
        endCalendar[Calendar.HOUR_OF_DAY] = 0
        endCalendar[Calendar.MINUTE] = 0
        endCalendar[Calendar.SECOND] = 0
        endCalendar[Calendar.MILLISECOND] = 0

        val diff: Long = endCalendar.timeInMillis - startCalendar.timeInMillis

        // 毫秒差换算成天数
        val days = (diff / (1000 * 60 * 60 * 24)).toInt()
        if (days > 7) {
            return 7
        }
        return days
    }

}
