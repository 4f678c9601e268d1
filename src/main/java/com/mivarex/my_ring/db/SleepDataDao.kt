/*
 * Reads and writes SleepData rows, and every query filters by account. Both inserts replace any
 * row that has the same end time and account. The trend queries are built from the string
 * constants below. Each one is a DAILY, WEEKLY or MONTHLY select prefix ending in a comma, then
 * one aggregate column, then a BY_ suffix. The suffix keeps only main sleeps (nap null or not 1),
 * groups them by the local calendar period of sleepEnd and lists the newest period first.
 */
package com.mivarex.my_ring.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/** A sleep's local day, taken from its end (ms). */
private const val END = "sleepEnd / 1000, 'unixepoch', 'localtime'"
/**
 * Cast to integer so the year sorts as a number and fills an Int field.
 */
private const val YEAR = "cast(strftime('%Y', $END) as integer) as year"
// week of year as Calendar counts it by default: weeks start on Sunday, week 1 holds 1 January
private const val WEEK = "(cast(strftime('%j', $END) as integer) + cast(strftime('%w', $END, 'start of year') as integer) + 6) / 7 as week"
/**
 * day is day-of-year text, zero-padded from 001 to 366, so text ordering matches numeric ordering.
 * dayOfWeek maps %w from 0 to 6 onto 1 to 7, so Sunday is 1 and Saturday is 7, as Calendar numbers
 * them.
 */
private const val DAILY = "select $YEAR, strftime('%j', $END) as day, cast(strftime('%w', $END) as integer) + 1 as dayOfWeek,"
/**
 * In a year whose 1 January is a Wednesday (start %w = 3), Saturday 4 January gives (4+3+6)/7 = 1
 * and Sunday 5 January gives (5+3+6)/7 = 2, so the week number rises on each Sunday.
 */
private const val WEEKLY = "select $YEAR, $WEEK,"
/**
 * month is text from 01 to 12; monthInt on the monthly row types turns it into 0 to 11.
 */
private const val MONTHLY = "select $YEAR, strftime('%m', $END) as month,"
// main sleeps of the account, one row per period, newest first
private const val MAIN = " from SleepData where account = :account and (nap is null or nap != 1)"
/**
 * The group keys must match the aliases defined in the chosen prefix, so BY_DAY only works after
 * DAILY, BY_WEEK after WEEKLY and BY_MONTH after MONTHLY.
 */
private const val BY_DAY = "$MAIN group by year, day order by year desc, day desc"
private const val BY_WEEK = "$MAIN group by year, week order by year desc, week desc"
private const val BY_MONTH = "$MAIN group by year, month order by year desc, month desc"

@Dao
interface SleepDataDao {

    /**
     * Because of REPLACE, re-importing the same sleep overwrites its row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(data: SleepData)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(data: Array<SleepData>)

    /**
     * Removes naps as well as main sleeps.
     */
    @Query("delete from SleepData where account = :account")
    fun deleteAll(account: String)

    /**
     * Matches the stored date text exactly and returns how many rows were removed.
     */
    @Query("delete from SleepData where account = :account and date = :date")
    fun deleteByDate(account: String, date: String): Int

    /**
     * Rows are matched by primary key (sleepEnd, account); the result is the number removed.
     */
    @Delete
    fun delete(vararg data: SleepData): Int

    /**
     * Rows are matched by primary key; an entity with no matching row changes nothing.
     */
    @Update
    fun update(vararg data: SleepData)

    @Query("select * from SleepData where account = :account order by sleepEnd asc")
    fun load(account: String): List<SleepData>

    /**
     * between is inclusive, so sleeps ending exactly at startTs or endTs are included.
     */
    @Query("select * from SleepData where account = :account and sleepEnd between :startTs and :endTs order by sleepEnd asc")
    fun load(account: String, startTs: Long, endTs: Long): List<SleepData>

    /**
     * The strict > means a row ending exactly at offsetTs is not returned again.
     */
    @Query("select * from SleepData where account = :account and sleepEnd > :offsetTs order by sleepEnd asc")
    fun loadForUploadService(account: String, offsetTs: Long): List<SleepData>

    /**
     * Returns null when the account has no rows; naps count too.
     */
    @Query("select * from SleepData where account = :account order by sleepEnd desc limit 1")
    fun newestSleepData(account: String): SleepData?

    @Query("select sleepEnd, ftcBase from SleepData where account = :account order by sleepEnd desc limit 1")
    fun getCurrFtcBase(account: String): SleepFtcBase?

    @Query("select cast(avg(duration) as integer) $MAIN and sleepEnd between :fromTs and :toTs")
    fun durationAverageOfTimeRange(account: String, fromTs: Long, toTs: Long): Long?

    @Query("select ifnull(cast(avg(duration) as integer), 0) from (select duration $MAIN order by sleepEnd desc limit 7)")
    fun avg7DaysSleepDuration(account: String): Long

    /**
     * avg over no rows yields null, hence Long?, and the integer cast truncates: 400, 401 and 401
     * average 400.67 and give 400.
     */
    @Query("select cast(avg(qualityDuration) as integer) $MAIN and sleepEnd between :fromTs and :toTs")
    fun qualityDurationAverageOfTimeRange(account: String, fromTs: Long, toTs: Long): Long?

    @Query("select cast(avg(deepDuration) as integer) $MAIN and sleepEnd between :fromTs and :toTs")
    fun deepDurationAverageOfTimeRange(account: String, fromTs: Long, toTs: Long): Long?

    @Query("select ifnull(round(avg(hrv), 1), 0) from SleepData where account = :account and hrv > 0 and sleepEnd between :startTs and :endTs")
    fun avgSleepHrv(account: String, startTs: Long, endTs: Long): Double

    /**
     * Includes naps; null when the account has no rows.
     */
    @Query("select min(sleepEnd) from SleepData where account = :account")
    fun firstDataSleepEnd(account: String): Long?

    @Query("select sleepStart, sleepEnd from SleepData where account = :account and sleepEnd between :dayStart and :dayEnd order by sleepEnd asc")
    fun sleepCycleListOfDay(account: String, dayStart: Long, dayEnd: Long): List<SleepCycle>

    /**
     * Several main sleeps ending on the same local day are averaged into one row.
     */
    @Query("$DAILY avg(hr) as value $BY_DAY")
    fun loadDailyHrList(account: String): List<SleepDailyDouble>

    @Query("$DAILY avg(hrv) as value $BY_DAY")
    fun loadDailyHrvList(account: String): List<SleepDailyDouble>

    /**
     * avg skips null spo2 values, so a day averages only the sleeps that have a reading.
     */
    @Query("$DAILY avg(spo2) as value $BY_DAY")
    fun loadDailySpO2List(account: String): List<SleepDailyDouble>

    @Query("$DAILY avg(br) as value $BY_DAY")
    fun loadDailyBrList(account: String): List<SleepDailyDouble>

    /**
     * Per day, the averages are averaged, while the extremes take the highest max and the lowest
     * min.
     */
    @Query("$DAILY avg(ftcAvg) as avgVal, max(ftcMax) as maxVal, min(ftcMin) as minVal $BY_DAY")
    fun loadDailyFtcList(account: String): List<SleepDailyFtc>

    @Query("$DAILY avg(hrDip) as value $BY_DAY")
    fun loadDailyHrDipList(account: String): List<SleepDailyDouble>

    /**
     * Daily durations are summed, not averaged, so main sleeps of 300 and 120 on one day give 420.
     */
    @Query("$DAILY cast(sum(duration) as integer) as value $BY_DAY")
    fun loadDailyDurationList(account: String): List<SleepDailyLong>

    @Query("$DAILY cast(sum(deepDuration) as integer) as value $BY_DAY")
    fun loadDailyDeepDurationList(account: String): List<SleepDailyLong>

    @Query("$DAILY cast(sum(qualityDuration) as integer) as value $BY_DAY")
    fun loadDailyQualityDurationList(account: String): List<SleepDailyLong>

    @Query("$WEEKLY avg(hr) as value $BY_WEEK")
    fun loadWeeklyHrList(account: String): List<SleepWeeklyDouble>

    @Query("$WEEKLY avg(hrv) as value $BY_WEEK")
    fun loadWeeklyHrvList(account: String): List<SleepWeeklyDouble>

    @Query("$WEEKLY avg(spo2) as value $BY_WEEK")
    fun loadWeeklySpO2List(account: String): List<SleepWeeklyDouble>

    @Query("$WEEKLY avg(br) as value $BY_WEEK")
    fun loadWeeklyBrList(account: String): List<SleepWeeklyDouble>

    @Query("$WEEKLY avg(hrDip) as value $BY_WEEK")
    fun loadWeeklyHrDipList(account: String): List<SleepWeeklyDouble>

    /**
     * Weekly durations average per sleep, not per day: three sleeps of 400, 410 and 420 give 410.
     */
    @Query("$WEEKLY cast(avg(duration) as integer) as value $BY_WEEK")
    fun loadWeeklyDurationList(account: String): List<SleepWeeklyLong>

    @Query("$WEEKLY cast(avg(deepDuration) as integer) as value $BY_WEEK")
    fun loadWeeklyDeepDurationList(account: String): List<SleepWeeklyLong>

    @Query("$WEEKLY cast(avg(qualityDuration) as integer) as value $BY_WEEK")
    fun loadWeeklyQualityDurationList(account: String): List<SleepWeeklyLong>

    /**
     * Like the weekly durations, monthly durations are per-sleep averages truncated to integers.
     */
    @Query("$MONTHLY cast(avg(qualityDuration) as integer) as value $BY_MONTH")
    fun loadMonthlyQualityDurationList(account: String): List<SleepMonthlyLong>

    @Query("$MONTHLY cast(avg(duration) as integer) as value $BY_MONTH")
    fun loadMonthlyDurationList(account: String): List<SleepMonthlyLong>

    @Query("$MONTHLY cast(avg(deepDuration) as integer) as value $BY_MONTH")
    fun loadMonthlyDeepDurationList(account: String): List<SleepMonthlyLong>

    @Query("$MONTHLY avg(hr) as value $BY_MONTH")
    fun loadMonthlyHrList(account: String): List<SleepMonthlyDouble>

    @Query("$MONTHLY avg(hrv) as value $BY_MONTH")
    fun loadMonthlyHrvList(account: String): List<SleepMonthlyDouble>

    @Query("$MONTHLY avg(spo2) as value $BY_MONTH")
    fun loadMonthlySpO2List(account: String): List<SleepMonthlyDouble>

    @Query("$MONTHLY avg(br) as value $BY_MONTH")
    fun loadMonthlyBrList(account: String): List<SleepMonthlyDouble>

    @Query("$MONTHLY avg(hrDip) as value $BY_MONTH")
    fun loadMonthlyHrDipList(account: String): List<SleepMonthlyDouble>
}
