package com.mivarex.my_ring.db

/**
 * Most reads and clears take an account, so each account's rows are fetched and removed on their
 * own.
 */
interface SleepDataDao {

    fun insert(data: SleepData)

    fun insert(data: Array<SleepData>)

    fun deleteAll(account: String)

    fun deleteByDate(account: String, date: String): Int

    /**
     * Takes vararg, so a call with no records at all compiles and is allowed.
     */
    fun delete(vararg data: SleepData): Int

    fun update(vararg data: SleepData)

    fun load(account: String): List<SleepData>

    fun load(account: String, startTs: Long, endTs: Long): List<SleepData>

    fun loadForUploadService(account: String, offsetTs: Long): List<SleepData>

    /**
     * Nullable: callers must handle an account with no record to return.
     */
    fun newestSleepData(account: String): SleepData?

    fun getCurrFtcBase(account: String): SleepFtcBase?

    fun durationAverageOfTimeRange(account: String, fromTs: Long, toTs: Long): Long?

    fun avg7DaysSleepDuration(account: String): Long

    /**
     * The time-range averages return a nullable Long, so callers must handle null;
     * avg7DaysSleepDuration returns a plain Long instead.
     */
    fun qualityDurationAverageOfTimeRange(account: String, fromTs: Long, toTs: Long): Long?

    fun deepDurationAverageOfTimeRange(account: String, fromTs: Long, toTs: Long): Long?

    fun avgSleepHrv(account: String, startTs: Long, endTs: Long): Double

    /**
     * Nullable: callers must handle an account with no sleepEnd to report.
     */
    fun firstDataSleepEnd(account: String): Long?

    fun sleepCycleListOfDay(account: String, dayStart: Long, dayEnd: Long): List<SleepCycle>

    /**
     * Daily, weekly and monthly lists come back as typed rows; the monthly rows hold month as a
     * String, turned into an index by monthInt.
     */
    fun loadDailyHrList(account: String): List<SleepDailyDouble>

    fun loadDailyHrvList(account: String): List<SleepDailyDouble>

    fun loadDailySpO2List(account: String): List<SleepDailyDouble>

    fun loadDailyBrList(account: String): List<SleepDailyDouble>

    fun loadDailyFtcList(account: String): List<SleepDailyFtc>

    fun loadDailyHrDipList(account: String): List<SleepDailyDouble>

    fun loadDailyDurationList(account: String): List<SleepDailyLong>

    fun loadDailyDeepDurationList(account: String): List<SleepDailyLong>

    fun loadDailyQualityDurationList(account: String): List<SleepDailyLong>

    fun loadWeeklyHrList(account: String): List<SleepWeeklyDouble>

    fun loadWeeklyHrvList(account: String): List<SleepWeeklyDouble>

    fun loadWeeklySpO2List(account: String): List<SleepWeeklyDouble>

    fun loadWeeklyBrList(account: String): List<SleepWeeklyDouble>

    fun loadWeeklyHrDipList(account: String): List<SleepWeeklyDouble>

    fun loadWeeklyDurationList(account: String): List<SleepWeeklyLong>

    fun loadWeeklyDeepDurationList(account: String): List<SleepWeeklyLong>

    fun loadWeeklyQualityDurationList(account: String): List<SleepWeeklyLong>

    fun loadMonthlyQualityDurationList(account: String): List<SleepMonthlyLong>

    fun loadMonthlyDurationList(account: String): List<SleepMonthlyLong>

    fun loadMonthlyDeepDurationList(account: String): List<SleepMonthlyLong>

    fun loadMonthlyHrList(account: String): List<SleepMonthlyDouble>

    fun loadMonthlyHrvList(account: String): List<SleepMonthlyDouble>

    fun loadMonthlySpO2List(account: String): List<SleepMonthlyDouble>

    fun loadMonthlyBrList(account: String): List<SleepMonthlyDouble>

    fun loadMonthlyHrDipList(account: String): List<SleepMonthlyDouble>
}
