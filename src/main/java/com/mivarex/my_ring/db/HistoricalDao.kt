/*
 * Room data access for Historical rows. Inserts replace on conflict, and reads select one
 * account's rows within an inclusive ts window, returning raw rows, projections or SQL aggregates.
 * Most reads match account case-insensitively through lower(), but lastTs and firstTs compare it
 * exactly. Readings of 0 or less count as absent and are filtered with > 0. Heart rate can also be
 * bounded to HR_MIN..HR_MAX by the default methods, which pass these constants into their @Query
 * overloads.
 */
package com.mivarex.my_ring.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.smartsleep.sleepstaging.HealthData

/**
 * Default heart-rate bounds passed by statisticsHr, loadCalcSleepParam and loadCalcSleepParamV3.
 * SQL between is inclusive, so 50 and 175 themselves are kept.
 */
const val HR_MAX = 175
const val HR_MIN = 50

/**
 * Every query that takes startTs and endTs uses between, so rows exactly at either end are
 * included.
 */
@Dao
interface HistoricalDao {
    /**
     * The primary key is (ts, account), so inserting a reading with the same ts for the same
     * account overwrites the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(data: Historical)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg data: Historical)

    /**
     * Rows are matched by primary key, and the returned count is the number actually removed.
     */
    @Delete
    fun delete(vararg data: Historical): Int

    /**
     * Matches rows by primary key and changes only rows that already exist.
     */
    @Update
    fun update(vararg data: Historical)

    /**
     * max over no rows is null, which is why the result is Long?. Here account must match exactly,
     * unlike the lower() comparisons elsewhere.
     */
    @Query("SELECT max(ts) FROM Historical where account = :account ")    //not need order for last one
    fun lastTs(account: String): Long?

    @Query("SELECT min(ts) FROM Historical where account = :account ")    //not need order for first one
    fun firstTs(account: String): Long?

    @Query("SELECT * FROM Historical WHERE lower(account) = lower(:account) and ts >= :offsetTs  ORDER BY ts ASC")
    fun load(
        account: String,
        offsetTs: Long
    ): List<Historical>

    /**
     * The strict > together with LIMIT 100 lets a caller page forward by passing the last ts it
     * received, so no row is returned twice. load uses >= instead.
     */
    @Query("SELECT * FROM Historical WHERE lower(account) = lower(:account) and ts > :offsetTs  ORDER BY ts ASC LIMIT 100")
    fun loadForUploadService(
        account: String,
        offsetTs: Long
    ): List<Historical>

    /**
     * Returns one date per matching row, not per day, so a day with several readings appears
     * several times. The prefix match is date LIKE ym followed by '%'.
     */
    @Query("SELECT date FROM Historical WHERE lower(account) = lower(:account) and date like :ym || '%' order by date desc")
    fun queryThisMonthWhichDaysHasData(
        account: String,
        ym: String
    ): List<String>


    /**
     * Affects every account and does not check motion or rr. A row is deleted only when all of hr,
     * hrv, spo2, skinTc and steps are 0 or less and rawHr is null.
     */
    @Query("DELETE  FROM Historical WHERE hr <= 0 AND rawHr is null AND hrv <= 0 AND spo2 <= 0 AND skinTc <= 0 AND steps <= 0 ;")
    fun removeMotionError()

    /**
     * Only rows with a positive hr are counted.
     */
    @Query("select count(*) from Historical where lower(account) = lower(:account) and hr > 0 and ts between :startTs and :endTs")
    fun getCount(account: String, startTs: Long, endTs: Long): Int

    /**
     * Aggregates always yield one row, and its max, min and avg are null when nothing matches.
     */
    @Query("select max(hr) as max,min(hr) as min,avg(hr) as avg from Historical where lower(account) = lower(:account) and hr > 0 and ts between :startTs and :endTs")
    fun loadHrData(account: String, startTs: Long, endTs: Long): List<StatisticsData>

    /**
     * workout >= 1 drops rows whose workout is 0 or null.
     */
    @Query("select ts,hr from Historical where lower(account) = lower(:account) and hr > 0 and workout >= 1 and ts between :startTs and :endTs")
    fun loadWorkoutHrData(account: String, startTs: Long, endTs: Long): List<HrData>

    /**
     * With the default bounds, readings of 45 or 180 are ignored, while 50 and 175 are counted.
     */
    fun statisticsHr(account: String, startTs: Long, endTs: Long): StatisticsData =
        statisticsHr(account, startTs, endTs, HR_MAX, HR_MIN)

    /**
     * The argument order is hrMax before hrMin, the reverse of the SQL between order.
     */
    @Query("select max(hr) as max,min(hr) as min ,avg(hr) as avg from Historical where lower(account) = lower(:account) and hr between :hrMin and :hrMax and ts between :startTs and :endTs")
    fun statisticsHr(account: String, startTs: Long, endTs: Long, hrMax: Int, hrMin: Int): StatisticsData

    /**
     * max(hr) is not null gives 1 when at least one workout row with hr > 0 lies in the window and
     * 0 otherwise, and Room maps this to true or false.
     */
    @Query("select max(hr) is not null from Historical where lower(account) = lower(:account) and hr > 0 and workout >= 1 and ts between :startTs and :endTs")
    fun hasWorkoutData(account: String, startTs: Long, endTs: Long): Boolean

    @Query("select max(hr) as max,min(hr) as min ,avg(hr) as avg from Historical where lower(account) = lower(:account) and hr > 0 and workout >= 1 and ts between :startTs and :endTs")
    fun statisticsWorkoutHr(account: String, startTs: Long, endTs: Long): StatisticsData

    /**
     * skinTc > 0 skips rows that still hold the 0.0 default.
     */
    @Query("select max(skinTc) as max,min(skinTc) as min ,avg(skinTc) as avg from Historical where lower(account) = lower(:account) and skinTc > 0 and ts between :startTs and :endTs")
    fun statisticsTemp(account: String, startTs: Long, endTs: Long): StatisticsData

    /**
     * min is an exclusive lower limit, so a reading equal to min is left out.
     */
    @Query("select max(skinTc) as max,min(skinTc) as min ,avg(skinTc) as avg from Historical where lower(account) = lower(:account) and skinTc  > :min and ts between :startTs and :endTs")
    fun statisticsTemp(account: String, startTs: Long, endTs: Long, min: Double): StatisticsData

    /**
     * Gives the earliest positive temperature in the window, or null when there is none.
     */
    @Query("select skinTc from Historical where lower(account) = lower(:account) and skinTc > 0 and ts between :startTs and :endTs order by ts asc limit 1")
    fun firstSkinTc(account: String, startTs: Long, endTs: Long): Double?

    @Query("select round(avg(hr),1) from Historical where lower(account) = lower(:account) and hr between :min and :max and ts between :startTs and :endTs")
    fun avgHr(account: String, startTs: Long, endTs: Long, max: Int, min: Int): Double?

    @Query("select round(avg(rr),1) from Historical where lower(account) = lower(:account) and rr > 0 and ts between :startTs and :endTs")
    fun avgRr(account: String, startTs: Long, endTs: Long): Double?


    @Query("select round(avg(spo2),1) from Historical where lower(account) = lower(:account) and spo2 > 0 and ts between :startTs and :endTs")
    fun avgSpo2(account: String, startTs: Long, endTs: Long): Double?

    @Query("select ts,hr from Historical where lower(account) = lower(:account) and hr > 0  and ts between :startTs and :endTs order by hr asc")
    fun loadHrListOrderByHrAsc(account: String, startTs: Long, endTs: Long): List<HrData>

    /**
     * Rounded to one decimal place, so hrv readings of 40 and 41 give 40.5.
     */
    @Query("select round(avg(hrv),1) from Historical where lower(account) = lower(:account) and hrv > 0 and ts between :startTs and :endTs ")
    fun avgHrv(account: String, startTs: Long, endTs: Long): Double

    /**
     * Takes the smallest positive hrv in the window, so zero readings never become the minimum.
     */
    @Query("select min(hrv) from Historical where lower(account) = lower(:account) and hrv > 0 and ts between :startTs and :endTs")
    fun minHrv(account: String, startTs: Long, endTs: Long): Int

    @Query("select max(hrv) from Historical where lower(account) = lower(:account) and hrv > 0 and ts between :startTs and :endTs")
    fun maxHrv(account: String, startTs: Long, endTs: Long): Int

    /**
     * Rows are returned oldest first.
     */
    @Query("select ts,hrv from Historical where lower(account) = lower(:account) and hrv > 0 and ts between :startTs and :endTs order by ts asc")
    fun loadHrvDataAsc(account: String, startTs: Long, endTs: Long): List<HrvData>

    @Query("select ts,skinTc from Historical where lower(account) = lower(:account) and skinTc > 0 and ts between :startTs and :endTs order by ts asc")
    fun loadSkinTcList(account: String, startTs: Long, endTs: Long): List<TempData>

    /**
     * Both limits are exclusive here, unlike the inclusive between used for ts.
     */
    @Query("select ts,skinTc from Historical where lower(account) = lower(:account) and skinTc > :min and skinTc < :max and ts between :startTs and :endTs order by ts asc")
    fun loadSkinTcListAsc(
        account: String,
        startTs: Long,
        endTs: Long,
        max: Double,
        min: Double
    ): List<TempData>

    /**
     * Every row in the window is returned, and a heart rate outside HR_MIN..HR_MAX is replaced by
     * 0 instead of dropping the row. This keeps timestamps and motion continuous for the sleep
     * calculation.
     */
    fun loadCalcSleepParam(account: String, startTs: Long, endTs: Long): List<CalcSleepParam> =
        loadCalcSleepParam(account, startTs, endTs, HR_MAX, HR_MIN)

    // heart rates outside [hrMin, hrMax] are reported as 0
    @Query("select ts,motion,case when hr between :hrMin and :hrMax then hr else 0 end as hr,hrv,spo2,rr,steps,skinTc from Historical where lower(account) = lower(:account) and ts between :startTs and :endTs order by ts asc")
    fun loadCalcSleepParam(
        account: String,
        startTs: Long,
        endTs: Long,
        hrMax: Int,
        hrMin: Int
    ): List<CalcSleepParam>

    /**
     * Works like loadCalcSleepParam but selects only ts, motion, the range-checked hr and hrv,
     * mapped into HealthData.
     */
    fun loadCalcSleepParamV3(account: String, startTs: Long, endTs: Long): List<HealthData> =
        loadCalcSleepParamV3(account, startTs, endTs, HR_MAX, HR_MIN)

    // heart rates outside [hrMin, hrMax] are reported as 0
    @Query("select ts,motion,case when hr between :hrMin and :hrMax then hr else 0 end as hr,hrv from Historical where lower(account) = lower(:account) and ts between :startTs and :endTs order by ts asc")
    fun loadCalcSleepParamV3(
        account: String,
        startTs: Long,
        endTs: Long,
        hrMax: Int,
        hrMin: Int
    ): List<HealthData>

    /**
     * The latest heart rate of the range.
     */
    @Query("select ts, hr from Historical where lower(account) = lower(:account) and hr > 0 and ts between :startTs and :endTs order by ts desc limit 1")
    fun lastHr(account: String, startTs: Long, endTs: Long): HrData?

    @Query("select ts, hr as value from Historical where lower(account) = lower(:account) and hr > 0 and ts between :startTs and :endTs order by ts asc")
    fun loadOnceHrData(account: String, startTs: Long, endTs: Long): List<HistoryRecordOnceDouble>

    /**
     * The alias value fills HistoryRecordOnceDouble.value, so the Int hrv arrives as a Double.
     */
    @Query("select ts, hrv as value from Historical where lower(account) = lower(:account) and hrv > 0 and ts between :startTs and :endTs order by ts asc")
    fun loadOnceHrvData(account: String, startTs: Long, endTs: Long): List<HistoryRecordOnceDouble>

    /**
     * ts (ms) is grouped by local year and day of year (1–366), newest day
     * first.
     */
    @Query("select cast(strftime('%Y', ts / 1000, 'unixepoch', 'localtime') as integer) as year, cast(strftime('%j', ts / 1000, 'unixepoch', 'localtime') as integer) as day, max(hr) as max, min(hr) as min, round(avg(hr),1) as avg from Historical where lower(account) = lower(:account) and hr > 0 and ts between :startTs and :endTs group by year, day order by year desc, day desc")
    fun loadDailyHrList(
        account: String,
        startTs: Long,
        endTs: Long
    ): List<HistoryRecordDailyDouble>

    /**
     * ts is in milliseconds, so dividing by 1000 gives epoch seconds for strftime. Grouping uses
     * the device's local year and day of year, and ordering by year desc, day desc puts the newest
     * day first.
     */
    @Query("select cast(strftime('%Y', ts / 1000, 'unixepoch', 'localtime') as integer) as year, cast(strftime('%j', ts / 1000, 'unixepoch', 'localtime') as integer) as day, max(hrv) as max, min(hrv) as min, round(avg(hrv),1) as avg from Historical where lower(account) = lower(:account) and hrv > 0 and ts between :startTs and :endTs group by year, day order by year desc, day desc")
    fun loadDailyHrvList(
        account: String,
        startTs: Long,
        endTs: Long
    ): List<HistoryRecordDailyDouble>

    /**
     * Adds up only the positive step counts in the window.
     */
    @Query("select sum(steps) from Historical where lower(account) = lower(:account) and steps > 0 and ts between :startTs and :endTs")
    fun loadStepsBetween(account: String, startTs: Long, endTs: Long): Int

    /**
     * steps and ts are integers, so SQLite divides them as integers and the > 0.8 test passes only
     * when the quotient is at least 1. For example, with :ts 1000 and a row at ts 1004 the divisor
     * is 5: steps of 5 qualify, while steps of 4 give 0. The earliest row that qualifies is
     * returned.
     */
    @Query("select ts,steps from Historical WHERE lower(account) = lower(:account) and ts > :ts and steps / (ts - :ts + 1) > 0.8 order by ts asc limit 1")
    fun getStepData(account: String, ts: Long): StepData?

    @Query("select ts,steps from Historical where lower(account) = lower(:account) and steps > 0 and ts between :startTs and :endTs order by ts desc limit 1")
    fun lastSteps(account: String, startTs: Long, endTs: Long): StepData?
}
