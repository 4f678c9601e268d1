/*
 * Collects top-level helpers for the app: number rounding and unit conversion, date and calendar
 * arithmetic, toasts and logging, intents that open system or other apps' screens, and small view
 * and resource utilities. Several functions share the "float time" encoding, where the integer
 * part is hours and two decimal digits are minutes, so 8.11 means 8:11; conversions to and from it
 * must agree on that rule. The calendar helpers accept a null receiver, clone it or fall back to
 * today's midnight, then set fields, so the caller's Calendar is never changed. The toast helpers
 * share the top-level toast field, so each new toast cancels the previous one. Logging goes
 * through DEBUG_ON, so nothing is logged while it is false.
 */
package com.mivarex.my_ring.util

import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.MutableLiveData

import com.mivarex.my_ring.db.Historical

import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.system.exitProcess

import lib.linktop.carering.api.HistoricalData

/**
 * Each of these three checks compares the running SDK level with a fixed version code, and each is
 * true on that version and every later one.
 */
fun isReachAndroidM() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.
M

fun isReachAndroidP() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

fun isReachAndroidS() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

private const val HTTP = "http"
private const val MAIL_TO = "mailto:"

/**
 * Matches a local part of letters, digits, underscore, dash or dot, then either a bracketed start
 * of three dotted numbers or one or more dotted labels, then a 2 to 4 letter or 1 to 3 digit
 * ending with an optional closing bracket.
 */
private const val REGEX_EMAIL = "^([a-zA-Z\\d_\\-.]+)@((\\[\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.)|(([a-zA-Z\\d\\-]+\\.)+))([a-zA-Z]{2,4}|\\d{1,3})(]?)\$"

/**
 * 60 * 24 * 60 * 1000 gives 86,400,000 milliseconds.
 */
const val ONE_DAY_TS = 60 * 24 * 60 * 1000L
const val ONE_HOUR_MINUTES = 60

fun Double.round() = round(1)

fun Double.round(times: Int): Double {
    // Scales by 10^times, rounds to the nearest integer and scales back; 3.14159.round(2) gives
    // 314.159, then 314, then 3.14.
    val n = 10.0.pow(times.toDouble())
    return (this * n).roundToInt() / n
}

fun Float.round() = round(1)

fun Float.round(times: Int): Float {
    val n = 10.0.pow(times.toDouble()).toFloat()
    return (this * n).roundToInt() / n
}

fun Context.launchActivity(cls: Class<*>) {
    val intent = Intent(this, cls)
    startActivity(intent)
}

/**
 * Only multiplies by 1.8 and rounds to one decimal, so it converts a temperature difference;
 * toTempFReal adds the 32 offset, so 37 gives 66.6 and then 98.6.
 */
fun Number.toTempF(): Double =
    (toDouble() * 1.8).round()

fun Number.toTempFReal() =
    toTempF() + 32

/**
 * Holds the most recently shown toast so the next toast call can cancel it first; every toast
 * helper below writes it.
 */
var toast: Toast? = null


val DEBUG_ON = false
const val TAG = "CareRingApp"

fun loge(tag: String, msg: String) {
    if (DEBUG_ON) Log.e(tag, msg)
}

fun loge(tag: String, msg: String, e: Throwable) {
    if (DEBUG_ON) Log.e(tag, msg, e)
}

fun loge(msg: String) = loge(TAG, msg)

fun loge(msg: String, e: Throwable) = loge(TAG, msg, e)

fun logi(tag: String, msg: String) {
    if (DEBUG_ON) Log.i(tag, msg)
}

fun logi(msg: String) = logi(TAG, msg)


fun String.isEmailUrl(): Boolean = startsWith(MAIL_TO) || isEmailAddress()

/**
 * A null receiver gives false; "https" links also match because they start with "http".
 */
fun String?.isWebsiteUrl() = this?.startsWith(HTTP)?:false

fun String.isEmailAddress(): Boolean {
    // The whole string must match the pattern, not just a part of it.
    val matcher: Matcher = Pattern.compile(REGEX_EMAIL).matcher(this)
    return matcher.matches()
}

private fun Context.launch3rdApp(action: String, data: String) = run {
    // Returns -1 when an activity is started and 0 only when the unresolved intent throws on
    // start; an exception from the resolved branch is not caught.
    var ret = -1
    val intent = Intent(action, Uri.parse(data))
    val componentName = intent.resolveActivity(applicationContext.packageManager)
    if (componentName != null) {
        startActivity(intent)
    } else {
        try {
            startActivity(intent)
        } catch (e: Exception) {
            ret = 0
        }
    }
    ret
}

fun Long.toDateString(format: String, locale: Locale) =
    if (this == 0L) "-" else SimpleDateFormat(format, locale).format(Date(this))

fun Long.toDateString(): String {
    return toDateString("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
}

fun asSimpleDateFormat(format: String, locale: Locale) = SimpleDateFormat(format, locale)

fun Context.asSimpleDateFormat(formatStringId: Int) =
    asSimpleDateFormat(getString(formatStringId), getLocale())

fun asSimpleDateFormat() =
    asSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault())

/**
 * Parses the full ISO timestamp and reformats only hour and minute in the default zone;
 * SimpleDateFormat.parse throws ParseException on text that does not fit the pattern.
 */
fun String.stringDateToTime(): String = asSimpleDateFormat().parse(this)
    ?.let { asSimpleDateFormat("HH:mm", Locale.getDefault()).format(it) }
    ?: "-"

fun SimpleDateFormat.toFormat(ts: Long) =
    if (ts == 0L) "-" else format(Date(ts))

fun Context.toast(tip: String) {
    // Cancelling before replacing keeps only the newest toast on screen.
    toast?.cancel()
    val toast = Toast.makeText(this, tip, Toast.LENGTH_SHORT)
    toast.show()
    // The fully qualified name is needed because the local val shadows the top-level field.
    com.mivarex.my_ring.util.toast = toast
}

fun Context.toast(@StringRes tip: Int) {
    toast?.cancel()
    val toast = Toast.makeText(this, tip, Toast.LENGTH_SHORT)
    toast.show()
    com.mivarex.my_ring.util.toast = toast
}

fun Context.toastLong(tip: String) {
    toast?.cancel()
    val toast = Toast.makeText(this, tip, Toast.LENGTH_LONG)
    toast.show()
    com.mivarex.my_ring.util.toast = toast
}

fun Context.toastLong(@StringRes tip: Int) {
    toast?.cancel()
    val toast = Toast.makeText(this, tip, Toast.LENGTH_LONG)
    toast.show()
    com.mivarex.my_ring.util.toast = toast
}

/**
 * Pads to at least two digits, so 5 gives "05" and 123 stays "123".
 */
fun Int.toNumberString(): String = "%02d".format(this)

fun Int.separateNumber(): String {
    val format = DecimalFormat()
    // Grouping uses the default locale's separator, so 1234567 gives "1,234,567" in English.
    format.applyPattern("#,###")
    return format.format(this)
}

fun Context.complexUnitSp(value: Float) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics)

fun Context.complexUnitDip(value: Float) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

fun Context.goEnableBluetooth() {
    val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
    startActivity(intent)
}

fun Context.goEnableLocationServicePage() {
    val intent = Intent().setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // If the location settings page is missing, the same intent falls back to the general
        // settings screen, and a toast reports when both fail.
        intent.setAction(Settings.ACTION_SETTINGS)
        try {
            startActivity(intent)
        } catch (e1: Exception) {
            toast("Can not find the LOCATION setting page.")
        }
    }
}

fun checkDeniedPermissions(context: Context, vararg permissions: String): Array<String>? {
    val deniedPermissions = ArrayList<String>()
    for (p in permissions) {
        if (ActivityCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
            deniedPermissions.add(p)
        }
    }
    // Returns null rather than an empty array when every permission is granted or none is passed.
    return if (deniedPermissions.isEmpty()) null else deniedPermissions.toTypedArray()
}

/**
 * Both sides are compared as Float, so mixed Int and Float values compare by magnitude.
 */
infix fun <T : Number> T.moreThan(value: T): Boolean = this.toFloat() > value.toFloat()

@Suppress("UNCHECKED_CAST")
operator fun <T : Number> T.minus(value: T): T =
    (this.toFloat() - value.toFloat()) as T

/**
 * Snaps the value to the edge of the spacing-wide bucket containing it: with spacing 10, 37 gives
 * 40 when upOrDown is true and 30 when false.
 */
fun Float.extremeValue(spacing: Float, upOrDown: Boolean): Float =
    extremeValue(spacing, 0, upOrDown)

private fun Float.extremeValue(base: Float, depth: Int, isMax: Boolean): Float {
    // The bucket for depth d is [d*base, (d+1)*base]; recursion walks one bucket per call, down
    // into negative depths for negative values, so -5 lands in [-10, 0].
    val start = depth * base
    val end = (depth + 1) * base
    // A value exactly on a boundary stays in the lower bucket: 30 with base 10 stops at depth 2,
    // giving 30 for max and 20 for min.
    return if (this > end) {
        extremeValue(base, depth + 1, isMax)
    } else if (this < start) {
        extremeValue(base, depth - 1, isMax)
    } else if (isMax) {
        end
    } else {
        start
    }
}

/**
 * Receiver is a float time, like 8.11 meaning 8:11.
 * @return String like 08:11
 */
fun Float.floatTimeString(): String {
    var hour = toInt()
    var min = ((this - hour) * 100).roundToInt()
    // Negative values count back from midnight: -0.30 gives hour 0 and min -30, so min becomes 30
    // and hour 23, printing "23:30"; -1.0 gives min 0 and hour 23, printing "23:00".
    hour = if (hour >= 0 && min >= 0) {
        hour
    } else if (min == 0) {
        hour + 24
    } else {
        min += 60
        hour + 23
    }
    return "%02d:%02d".format(hour, min)
}

/**
 * 只取小时，不取分钟，负数加23小时
 */
fun Float.floatTimeHourString(): String {
    val hour = toInt()
    val min = ((this - hour) * 100).roundToInt()
    // For -0.30 the hour is 0 but the minutes are negative, so it prints "23".
    return "%02d".format(if (hour >= 0 && min >= 0) hour else hour + 23)
}

/**
 * 8.11 gives 8 * 60 + 11 = 491 minutes, times 60,000, which is 29,460,000 milliseconds.
 */
fun Float.floatTimestamp(): Long =
    this.toInt().let {
        ((it * 60 + ((this - it) * 100).roundToInt()) * 60 * 1000).toLong()
    }

fun Long.toFloatTime(zeroClockTimestamp: Long): Float {
    // 29,490 seconds after zeroClockTimestamp gives 8 hours and 690 % 3600 / 60 = 11 whole
    // minutes, so 8.11; leftover seconds are dropped by integer division.
    val seconds = (this - zeroClockTimestamp) / 1000L
    val hours = seconds / 3600
    return (seconds % 3600 / 60 / 100f + hours).round(2)
}

/**
 * Returns the minutes from startTime to the receiver, both in float time: 9.05 from 8.50 gives 545
 * - 530 = 15, negative when the receiver is earlier.
 */
fun Float.floatTimeMinutes(startTime: Float) = run {
    val at = startTime.toInt()
    val bt = toInt()
    ((bt * 60 + (this - bt) * 100) - (at * 60 + (startTime - at) * 100)).roundToInt()
}

fun Float.floatTimePlus(minute: Int): Float {
    if (minute == 0) return this
    // Works in whole minutes so minute overflow carries into hours: 8.50 plus 20 gives 550
    // minutes, which is 9 hours and 10 minutes, returned as 9.10.
    val total = (toInt() * 60 + ((this - toInt()) * 100).roundToInt()) + minute
    return (total / 60) + (total % 60) / 100f
}

/**
 * Copies each HistoricalData field into a Historical row, adding the account, source and ts
 * formatted by sdf, where 0 becomes "-".
 */
fun HistoricalData.toHistorical(account: String, sourceBy: String?, sdf: SimpleDateFormat) =
    Historical(
        ts, sdf.toFormat(ts), account, sourceBy,
        motion, heartRate, rawHrData, hrv, spo2, totalSteps, skinTemperature, rr, workout, fixedStepVer
    )

fun Calendar?.getDayEnd() = getDayEndCal().timeInMillis

fun Calendar?.getDayStart() = getDayStartCal().timeInMillis

/**
 * Like the day start and end helpers, clones the receiver or uses today, then sets 11:59:59.999.
 */
fun Calendar?.getDayNoon() = (this?.clone() as? Calendar ?: todayCalendar()).apply {
    set(Calendar.HOUR_OF_DAY, 11)
    set(Calendar.MINUTE, 59)
    set(Calendar.SECOND, 59)
    set(Calendar.MILLISECOND, 999)
}.timeInMillis

fun Calendar?.getDayStartCal(): Calendar = (this?.clone() as? Calendar ?: todayCalendar()).apply {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

fun Calendar?.getDayEndCal(): Calendar = (this?.clone() as? Calendar ?: todayCalendar()).apply {
    set(Calendar.HOUR_OF_DAY, 23)
    set(Calendar.MINUTE, 59)
    set(Calendar.SECOND, 59)
    set(Calendar.MILLISECOND, 999)
}

fun Calendar?.getWeekStartCal() =
    getDayStartCal().apply {
        set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
    }

fun Calendar?.getWeekEndCal() =
    getDayEndCal().apply {
        set(Calendar.DAY_OF_WEEK, if (firstDayOfWeek == 1) 7 else 1)
    }

fun Calendar?.getMonthStartCal() = getDayStartCal().apply {
    set(Calendar.DAY_OF_MONTH, 1)
}

fun Calendar?.getMonthEndCal() = getDayEndCal().apply {
    set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
}

fun Calendar?.getHalfYearStartCal() = getDayStartCal().apply {
    set(Calendar.MONTH, if (get(Calendar.MONTH) < 6) 0 else 6)
    set(Calendar.DAY_OF_MONTH, 1)
}

fun Calendar?.getHalfYearEndCal() = getDayEndCal().apply {
    val month = if (get(Calendar.MONTH) < 6) 5 else 11
    // Move to the first day before changing the month so that a day like the 31st does not overflow
    set(Calendar.DAY_OF_MONTH, 1)
    set(Calendar.MONTH, month)
    set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
}

fun todayCalendar(): Calendar = Calendar.getInstance().apply {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/**
 * A null timestamp gives today at midnight, while a real one keeps its exact time of day.
 */
fun Long?.asCalendar(): Calendar = if (this == null) {
    todayCalendar()
} else {
    Calendar.getInstance().apply {
        timeInMillis = this@asCalendar
    }
}

fun Calendar?.isToday(): Boolean {
    if (this == null) return false
    val calendar = todayCalendar()
    // Compares the calendar date of the receiver's own time zone with the default-zone today.
    return get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
            && get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)
}

fun Calendar.isYesterday(): Boolean {
    // Matches only when the receiver is exactly midnight of yesterday, so callers must pass a
    // day-start calendar such as one from getDayStartCal.
    val calendar = todayCalendar()
    val isFirstDay = calendar.get(Calendar.DAY_OF_YEAR) == 1
    // Rolling DAY_OF_YEAR back from day 1 wraps to the last day of the same year, so the year is
    // rolled back too.
    calendar.roll(Calendar.DAY_OF_YEAR, false)
    if (isFirstDay) {
        calendar.roll(Calendar.YEAR, false)
    }
    return timeInMillis == calendar.timeInMillis
}

fun Calendar.isMoreThanDate(calendar: Calendar): Boolean {
    return timeInMillis > calendar.timeInMillis
}

fun Calendar.isLessThanDate(calendar: Calendar): Boolean {
    return timeInMillis < calendar.timeInMillis
}

fun Calendar.isThisYear(): Boolean = todayCalendar().get(Calendar.YEAR) == get(Calendar.YEAR)

/**
 * 判断两个时间戳是否是同一天
 */
fun Long.isSameDayWith(ts: Long): Boolean {
    // Both instants are read in the default time zone, so the answer can change with the device's
    // zone.
    val calendar1 = Calendar.getInstance().apply {
        timeInMillis = this@isSameDayWith
    }
    val calendar2 = Calendar.getInstance().apply {
        timeInMillis = ts
    }
    return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
            && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)
}

fun TextView.drawableStart(@DrawableRes res: Int) {
    setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0)
}

fun TextView.drawableEnd(@DrawableRes res: Int) {
    setCompoundDrawablesWithIntrinsicBounds(0, 0, res, 0)
}

fun View.attachSelectableItemBackground() {
    val tv = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
    // Leaves the background unchanged when the theme does not resolve the attribute to a resource.
    if (tv.resourceId != 0) {
        setBackgroundResource(tv.resourceId)
    }
}

fun Int.formatHrDipPercent() =
    "${this * 5}%\u2013${(this + 1) * 5}%"

/**
 * Truncates rather than rounds: 0.256 gives 25.6, then "25%".
 */
fun Number.formatPercent() = (toFloat() * 100).toInt().toPercent()

fun Int.toPercent(): String = "$this%"

/**
 * Milliseconds become whole minutes first: 5,400,000 gives 90 minutes, which is "1h 30m".
 */
fun Long.formatTime() = (this / ONE_HOUR_MINUTES / 1000).let { "${it / ONE_HOUR_MINUTES}h ${it % ONE_HOUR_MINUTES}m" }

/**
 * Treats the float as decimal hours, unlike float time: 7.5 gives "7h 30m".
 */
fun Float.formatTime() = floor(this).toInt().let { "${it}h ${((this - it) * 60).roundToInt()}m" }

fun Context.restartApp() {
    // After the delay it starts the launcher activity with a cleared task, then kills this process
    // so the app starts fresh.
    postDelay({
        val intent: Intent? =
            packageManager.getLaunchIntentForPackage(packageName)?.also {
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
        startActivity(intent)
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(0)
    }, 200L)
}

/**
 * Codes outside the list, and null, fall back to the device default locale.
 */
fun String?.asLocale() = when (this) {
    "en" -> Locale.US
    "es" -> Locale("es", "ES")
    "de" -> Locale.GERMAN
    "fr" -> Locale.FRENCH
    "ru" -> Locale("ru", "RU")
    "it" -> Locale.ITALIAN
    "nl" -> Locale("nl", "NL")
    "zh_CN" -> Locale.SIMPLIFIED_CHINESE
    "zh_TW" -> Locale.TRADITIONAL_CHINESE
    else -> Locale.getDefault()
}

fun Context.getLocale(): Locale {
    // Ignores the context and returns the JVM default locale.
    return Locale.getDefault()
}

fun Context.launchAppInfoSetting() {
    startActivity(Intent().also {
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        it.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        it.data = Uri.fromParts("package", applicationContext.packageName, null)
    })
}

// Age in years of 365.25 days
fun Long.toAge(): Int =
    ((System.currentTimeMillis() - this) / 31557600000L).toInt()

fun Context.shareFile(file: Pair<String, Uri?>) {
    startActivity(Intent(Intent.ACTION_SEND).also {
        // The Uri may be null, in which case no stream is attached; the name is used as title,
        // subject, text and chooser title.
        it.type = "application/octet-stream"
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        it.putExtra(Intent.EXTRA_STREAM, file.second)
        it.putExtra(Intent.EXTRA_TITLE, file.first)
        it.putExtra(Intent.EXTRA_SUBJECT, file.first)
        it.putExtra(Intent.EXTRA_TEXT, file.first)
    }.let {
        Intent.createChooser(it, file.first).also { intent ->
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    })
}

fun Int.toCalories(height: Float, weight: Float): Int {
    // 原理：
    // 每分钟步数数乘以身高乘以0.45得到行走或跑步的步幅
    // 每分钟步数乘以行走步幅算出每分钟所行带来的路程(米)
    // 体重乘以每分钟所行带来的路程算出每分钟消耗的卡路里
    val stepSize = this * (height * 0.45f) / 100000
    val onRate = weight * stepSize * 1.036f
    return onRate.roundToInt()
}

fun TextView.textSize(size: Float) {
    setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
}

fun String?.asVersionString() = if (this == null) "" else "V$this"

fun md5Checker(file: ByteArray, fileSize: Int): String =
    with(MessageDigest.getInstance("MD5")) {
        // Only the first fileSize bytes are hashed, so a buffer larger than the file can be
        // passed.
        update(file, 0, fileSize)
        // BigInteger drops leading zeros, so the hex string is padded back to the full 32
        // characters.
        BigInteger(1, digest()).toString(16).padStart(32, '0')
    }

fun Context.statusBarHeight(): Int {
    var result = 0
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    // Returns 0 when the platform has no status_bar_height dimension.
    if (resourceId > 0) {
        result = resources.getDimensionPixelSize(resourceId)
    }
    return result
}

fun Int.fixHR(date: String, motion: Int): Int {
    // High readings are left as they are when motion is 60 or more.
    if (motion >= 60) return this
    // Readings above 110 are divided by a tiered factor: 175 falls in the 170 tier, and 175 / 2.2
    // = 79.5 truncates to 79; 110 and below return unchanged.
    val fixed = when {
        this >= 190 -> (this / 2.3).toInt()
        this >= 170 -> (this / 2.2).toInt()
        this >= 150 -> (this / 1.9).toInt()
        this > 130 -> (this / 1.7).toInt()
        this > 120 -> (this / 1.5).toInt()
        this > 110 -> (this / 1.4).toInt()
        else -> return this
    }
    logi("FixDate:$date, hr = $this, motion = $motion, fixHR = $fixed")
    return fixed
}


/**
 * An empty string also matches, because the pattern allows zero digits.
 */
fun String.isNumeric(): Boolean =  Pattern.compile("[0-9]*").matcher(this).matches()

/**
 * Day of year is padded to three digits, so day 5 gives the year, a dash and "005".
 */
fun Calendar.toYD(): String = String.format("%d-%03d", get(Calendar.YEAR), get(Calendar.DAY_OF_YEAR))

fun Context.toBitmapResource(@DrawableRes vectorDrawableId: Int): Bitmap? {
    val bitmap: Bitmap?
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
        // The drawable is rendered at its intrinsic size into an ARGB_8888 bitmap; older versions
        // use BitmapFactory instead.
        val vectorDrawable = getDrawable(vectorDrawableId)
        bitmap = if (vectorDrawable != null) {
            Bitmap.createBitmap(
                vectorDrawable.intrinsicWidth,
                vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888
            ).also {
                val canvas = Canvas(it)
                vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
                vectorDrawable.draw(canvas)
            }
        } else {
            null
        }
    } else {
        bitmap = BitmapFactory.decodeResource(resources, vectorDrawableId)
    }
    return bitmap
}


fun String?.toLocaleListCompat(): String {
    logi("toLocaleListCompat $this")
    val languageTag: String = when {
        // Only English, Spanish, German, French and Chinese prefixes are kept, and any "zh" tag
        // becomes "zh-Hans-CN"; other input gives an empty tag.
        this.isNullOrEmpty() -> ""
        this.startsWith("en") -> "en"
        this.startsWith("es") -> "es"
        this.startsWith("de") -> "de"
        this.startsWith("fr") -> "fr"
        this.startsWith("zh") -> "zh-Hans-CN"
        else -> ""
    }
    val list = LocaleListCompat.forLanguageTags(languageTag)
    // Applies the locale to the whole app through AppCompat; an empty list means follow the system
    // locales.
    AppCompatDelegate.setApplicationLocales(list)
    return languageTag
}

fun MutableLiveData<Boolean>.isTrue(): Boolean = value == true

// Content Uri of a file shared through the app's FileProvider
fun Context.getProviderFileUri(file: File): Uri {
    // The authority is the package name plus ".provider"; getUriForFile throws
    // IllegalArgumentException if no such provider covers the file.
    return FileProvider.getUriForFile(
        this,
        "${this.applicationContext.packageName}.provider",
        file
    )
}

fun averageOrZero(list: List<Int>) =
    if (list.isEmpty()) 0
    else list.average().toInt()

fun Int.isCorrectHr() =
    50 <= this
            && this < 180

/**
 * 1,000 with 0.25 gives 250, with the fraction truncated.
 */
fun Long.percent(percent: Float): Long = (this * percent).toLong()

/**
 * Multiplying by 2.2046 converts kilograms to pounds; toMetricWeight divides it back.
 */
fun Float.toImperialWeight(): Float = this * 2.2046f

fun Float.toMetricWeight(): Float = this / 2.2046f

fun Pair<Int, Int>.toMetricHeight(): Float {
    // The pair holds feet then inches: (5, 11) gives 27.94 + 152.4 = 180.34 cm.
    val totalInch = second * 2.54f
    val ft = first * 30.48f
    return totalInch + ft
}

fun Float.toImperialHeight(): Pair<Int, Int> {
    // 180 cm gives 5 feet and 70.87 - 60 = 10.87 inches, rounded to (5, 11).
    val ft = floor(this / 30.48f).toInt()
    val remainingInches = (this / 2.54f) - (ft * 12f)

    val wholeInches = remainingInches.roundToInt()
    // Rounding can reach 12 inches: 182.6 cm gives 5 feet and 11.89, which rounds to 12 and
    // carries to (6, 0).
    return if (wholeInches >= 12) {
        (ft + 1) to wholeInches - 12
    } else {
        ft to wholeInches
    }
}
