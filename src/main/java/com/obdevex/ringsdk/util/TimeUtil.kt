/*
 * Truncates millisecond timestamps to the start of a minute, hour, day, week, month or year in the
 * default time zone, finds period ends, and formats times. Every truncation goes through clean,
 * which zeroes the chosen Calendar fields and the milliseconds and then applies an edit. The week,
 * month and year functions first call cleanDay, so the time of day is already zero.
 */
package com.obdevex.ringsdk.util

import com.obdevex.ringsdk.ext.appLocale
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * 本地时区的时间计算与格式化
 */
object TimeUtil {
    private const val DAY = 24 * 60 * 60 * 1000L

    private fun format(pattern: String, time: Long): String =
        SimpleDateFormat(pattern, appLocale).format(Date(time))

    fun getTimeStr2(time: Long): String = format("yyyy-MM-dd HH:mm:ss", time)

    fun getTimeStr9(time: Long): String = format("yyyy-MM-dd HH:mm", time)

    fun getTimeStr16(time: Long): String = format("yyyy-MM-dd'T'HH:mm:ss", time)

    /**
     * Fields are zeroed in the order given and the milliseconds next; the edit runs last.
     */
    private fun clean(time: Long, vararg fields: Int, edit: Calendar.() -> Unit = {}): Long =
        Calendar.getInstance().apply {
            timeInMillis = time
            fields.forEach { set(it, 0) }
            set(Calendar.MILLISECOND, 0)
            edit()
        }.timeInMillis

    /**
     * Rounds the minutes down to a multiple of step. For example, 10:47 becomes 10:45 with step 5
     * and 10:30 with step 30.
     */
    private fun minuteStep(time: Long, step: Int): Long =
        clean(time, Calendar.SECOND) { set(Calendar.MINUTE, get(Calendar.MINUTE) / step * step) }

    fun cleanMillSec(time: Long): Long = clean(time)

    fun cleanMinute(time: Long): Long = clean(time, Calendar.SECOND)

    fun clean5Minute(time: Long): Long = minuteStep(time, 5)

    fun clean10Minute(time: Long): Long = minuteStep(time, 10)

    fun cleanHalfHour(time: Long): Long = minuteStep(time, 30)

    fun cleanHour(time: Long): Long = clean(time, Calendar.MINUTE, Calendar.SECOND)

    fun cleanDay(time: Long): Long = clean(time, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND)

    fun dayOfHour(time: Long, hourOfDay: Int): Long = cleanDay(time) + hourOfDay * 3600_000L

    /**
     * Moves to firstDayOfWeek within the same calendar week, and that day depends on the default
     * locale.
     */
    fun cleanWeek(time: Long): Long = clean(cleanDay(time)) { set(Calendar.DAY_OF_WEEK, firstDayOfWeek) }

    fun endWeek(time: Long): Long = cleanWeek(time) + 7 * DAY - 1

    fun cleanMonth(time: Long): Long = clean(cleanDay(time)) { set(Calendar.DAY_OF_MONTH, 1) }

    /**
     * Adds one month to the month start and subtracts 1 ms, which gives the last millisecond of
     * the month, whether it has 28, 29, 30 or 31 days.
     */
    fun endMonth(time: Long): Long = clean(cleanMonth(time)) { add(Calendar.MONTH, 1) } - 1

    fun cleanYear(time: Long): Long = clean(cleanMonth(time)) { set(Calendar.MONTH, 0) }

    fun endYear(time: Long): Long = clean(cleanYear(time)) { add(Calendar.YEAR, 1) } - 1

    /** 自 1970-01-01 起的本地天数 */
    fun dayNum(dayStart: Long): Long {
        val c = Calendar.getInstance().apply { timeInMillis = dayStart }
        // Adds the zone and DST offsets so that local midnight divides evenly by a day. In UTC+8,
        // local midnight is 16:00 UTC the day before, and adding 8 h lands exactly on a day
        // boundary.
        return (dayStart + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / DAY
    }

    /**
     * clear() resets every field, so the result is local midnight. The month argument is 1-based
     * and is converted to Calendar's 0-based month.
     */
    fun yearMonthDay(year: Int, month: Int, day: Int): Long =
        Calendar.getInstance().apply { clear(); set(year, month - 1, day) }.timeInMillis

    /** 一天中的分钟数拆成 (时, 分) */
    fun getHourAndMin(minutes: Long): Pair<Int, Int> = Pair((minutes / 60).toInt(), (minutes % 60).toInt())

    /** 秒级时间戳当天零点的秒级时间戳 */
    fun thatZeroTimeStamp(seconds: Long): Long = cleanDay(seconds * 1000) / 1000
}
