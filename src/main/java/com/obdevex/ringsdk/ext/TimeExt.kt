/*
 * Extension functions on Long timestamps, mostly epoch milliseconds, that hand rounding to hour,
 * minute, day, week, month and year boundaries to TimeUtil. They compare those boundaries against
 * the current clock and format second counts or timestamps as text. The current-year, current-day
 * and yesterday checks build on cleanYear and cleanDay.
 */
package com.obdevex.ringsdk.ext

import com.obdevex.ringsdk.util.TimeUtil
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Compares the receiver to System.currentTimeMillis, so the receiver must be epoch milliseconds.
 */
fun Long.isCurrentYear(): Boolean {
    return this.cleanYear() == System.currentTimeMillis().cleanYear()
}

fun Long.isCurrentDay(): Boolean {
    return this.cleanDay() == System.currentTimeMillis().cleanDay()
}

fun Long.isYesterdayDay(): Boolean {
    // Yesterday's day start is the day start of the last millisecond before today.
    return this.cleanDay() == (System.currentTimeMillis().cleanDay() - 1L).cleanDay()
}

fun Long.cleanHour(): Long {
    return TimeUtil.cleanHour(this)
}

fun Long.cleanHalfHour(): Long {
    return TimeUtil.cleanHalfHour(this)
}

fun Long.cleanMinute(): Long {
    return TimeUtil.cleanMinute(this)
}

fun Long.clean5Minute(): Long {
    return TimeUtil.clean5Minute(this)
}

fun Long.clean10Minute(): Long {
    return TimeUtil.clean10Minute(this)
}

fun Long.cleanDay(): Long {
    return TimeUtil.cleanDay(this)
}

fun Long.dayOfHour(hourOfDay: Int): Long {
    return TimeUtil.dayOfHour(this, hourOfDay)
}

fun Long.cleanWeek(): Long {
    return TimeUtil.cleanWeek(this)
}

fun Long.endWeek(): Long {
    return TimeUtil.endWeek(this)
}

fun Long.cleanMonth(): Long {
    return TimeUtil.cleanMonth(this)
}

fun Long.endMonth(): Long {
    return TimeUtil.endMonth(this)
}

fun Long.cleanYear(): Long {
    return TimeUtil.cleanYear(this)
}

fun Long.endYear(): Long {
    return TimeUtil.endYear(this)
}

/**
 * Rounding to the day first means every instant within one day passes the same value to
 * TimeUtil.dayNum.
 */
fun Long.dayNum(): Long {
    return TimeUtil.dayNum(this.cleanDay())
}

/**
 * The receiver is in seconds. Hours are what remains after whole days, so they stay in 0–23; for
 * example, 90061 gives days 1, rest 3661, and the result "01:01:01".
 */
fun Long.secondToTime(): String {
    val day = 24 * 60 * 60L
    val days = this / day
    val hourSecondRest = this % day
    val hour = hourSecondRest / 3600L
    val minuteSecondRest = hourSecondRest % 3600L
    val minute = minuteSecondRest / 60L
    val second = minuteSecondRest % 60L
    val strDay = String.format(appLocale, "%02d", days)
    val strHour = String.format(appLocale, "%02d", hour)
    val strMinute = String.format(appLocale, "%02d", minute)
    val strSecond = String.format(appLocale, "%02d", second)
    return "${strHour}:${strMinute}:${strSecond}"
}

/**
 * Minutes are not capped at 59; for example, 3725 gives "62'05\"".
 */
fun Long.secondTo2Pace(): String {
    val minute = this / 60L
    val second = this % 60
    val strMinute = String.format(appLocale, "%02d", minute)
    val strSecond = String.format(appLocale, "%02d", second)
    return "${strMinute}'${strSecond}\""
}

/**
 * Integer division drops the sub-second part, so 1999 ms formats like 1 s.
 */
fun Long.millToTime(): String {
    return (this / 1000L).secondToTime()
}

/**
 * An invalid pattern makes SimpleDateFormat throw, and that returns an empty string. A new
 * formatter is built on each call in the JVM default time zone.
 */
fun Long.toDataString(formatStr: String = "yyyy-MM-dd HH:mm:ss"): String {
    return try {
        val format = SimpleDateFormat(formatStr, appLocale)
        format.format(Date(this))
    } catch (e: Exception) {
        ""
    }
}

fun Long.cleanMillSec(): Long {
    return TimeUtil.cleanMillSec(this)
}
