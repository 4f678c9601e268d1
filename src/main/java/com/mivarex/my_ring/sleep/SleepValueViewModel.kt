/*
 * Reads per-account sleep statistics from the app database on a background thread and turns them
 * into newest-first timelines of calendar slots, each holding a value or null. The slots are by
 * day, by week or by month. Each loader posts a triple of (average, max, min), the index of the
 * slot that matches selectedCal, and the slot list to dailyList, weeklyList or monthlyList, then
 * hands the same triple to the registered TripleExAcceptor. The daily passes also store a 28-slot
 * average per data type in avgValue4WeeksArray. The weekly and monthly passes read that average
 * back, so for a given type they show 0f until a daily load for that type has finished. Duration
 * types arrive in milliseconds and are shown in hours; the other types are used as stored and
 * rounded, except type 3.
 */
package com.mivarex.my_ring.sleep

import androidx.collection.SparseArrayCompat
import androidx.lifecycle.MutableLiveData
import com.mivarex.my_ring.RingMediator
import com.mivarex.my_ring.db.AppDatabase
import com.mivarex.my_ring.db.SleepDailyDouble
import com.mivarex.my_ring.db.SleepDailyLong
import com.mivarex.my_ring.db.SleepMonthlyDouble
import com.mivarex.my_ring.db.SleepMonthlyLong
import com.mivarex.my_ring.db.SleepWeeklyDouble
import com.mivarex.my_ring.db.SleepWeeklyLong
import com.mivarex.my_ring.util.getDayStartCal
import com.mivarex.my_ring.util.getWeekEndCal
import com.mivarex.my_ring.util.loge
import com.mivarex.my_ring.util.logi
import com.mivarex.my_ring.util.round
import com.mivarex.my_ring.util.toDateString
import com.mivarex.my_ring.util.todayCalendar
import java.util.Calendar

/**
 * Data type codes passed as dataType. Codes 0 to 2 are served by the duration loader and codes 3
 * to 6 and 9 by the value loader; 7 and 8 are not routed by either loader, so passing them posts
 * nothing.
 */
const val DATA_TYPE_DURATION = 0
const val DATA_TYPE_DEEP_DURATION = 1
const val DATA_TYPE_QUALITY_DURATION = 2
const val DATA_TYPE_HR_DIP = 3//Heart rate
const val DATA_TYPE_HRV = 4//heart rate variability
const val DATA_TYPE_HEALTH_BR = 5//Breathing Rate
const val DATA_TYPE_HEALTH_SPO2 = 6//Blood oxygen
const val DATA_TYPE_SLEEP = 7
const val DATA_TYPE_FTC = 8
const val DATA_TYPE_HR = 9// Heart rate from day

/**
 * These have the same values as the local minSize literals that the loaders use as minimum
 * timeline lengths for daily, weekly and monthly views.
 */
const val DAILY_ITEM_COUNT_MIN = 7
const val WEEKLY_ITEM_COUNT_MIN = 8
const val MONTHLY_ITEM_COUNT_MIN = 6

/**
 * Process-wide holder of the sleep chart data. It is reached through get() and fed by
 * loadSleepDurationData and loadSleepData, which each start their own thread per call.
 */
class SleepValueViewModel {
    /**
     * Single listener slot; registering again replaces the previous acceptor. It is invoked on the
     * loader's background thread, not the main thread.
     */
    private var mTripleExAcceptor: TripleExAcceptor ? = null

    fun registerTripleExAcceptor(tripleExAcceptor : TripleExAcceptor) {
        this.mTripleExAcceptor = tripleExAcceptor
    }

    private var section: Int = -1

    companion object {
        /**
         * Lazily created once, under a lock, on the first get() call; every caller then shares the
         * LiveData, selectedCal and average cache below.
         */
        private val instance: SleepValueViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SleepValueViewModel()
        }

        fun get(): SleepValueViewModel {
            return instance!!
        }
    }

    /**
     * Each value is ((average, max, min), selected index, slots). The slots run newest first and
     * null marks a period with no stored value. postValue delivers on the main thread and, if
     * several posts arrive before delivery, observers see only the latest.
     */
    val dailyList = MutableLiveData<Triple<Triple<Float, Float, Float>, Int, List<Pair<Calendar, Float?>>>>()
    val weeklyList = MutableLiveData<Triple<Triple<Float, Float, Float>, Int, List<Pair<Calendar, Float?>>>>()
    val monthlyList = MutableLiveData<Triple<Triple<Float, Float, Float>, Int, List<Pair<Calendar, Float?>>>>()

    /**
     * Marks which slot the loaders report as selected. The daily pass compares exact milliseconds,
     * the weekly pass compares WEEK_OF_YEAR only and the monthly pass compares MONTH only, so the
     * year is ignored in the last two.
     */
    var selectedCal = todayCalendar()
    /**
     * Not written by any loader shown here; callers set it themselves.
     */
    var selectedData = MutableLiveData<Pair<Calendar, Float?>>()

    /**
     * The calendar here is local and only feeds the log line; setting Monday as first day does not
     * affect selectedCal or the calendars the loaders build.
     */
    init {
        val cal = Calendar.getInstance()
        cal.firstDayOfWeek = Calendar.MONDAY
        loge("SleepDetailViewModel", "init cal week of year:${cal.get(Calendar.WEEK_OF_YEAR)}")
    }


    val avgValue4WeeksArray = SparseArrayCompat<Float>()

    // dataType: 0 睡眠时长，1 深睡时长，2 质量时长
    private fun dailyDurationDataList(account: String, dataType: Int): List<SleepDailyLong>? {
        // Returns null when the DAO is null or dataType is not 0, 1 or 2. The loader's ?.apply
        // then skips all work, posting nothing and not calling the acceptor.
        var returnList: List<SleepDailyLong>? = null
        AppDatabase.singleton.sleepDataDao?.apply {
            when (dataType) {
                0 -> {
                    returnList = loadDailyDurationList(account)//等价于this.loadDailyDurationList(account)
                }

                1 -> {
                    returnList = loadDailyDeepDurationList(account)
                }

                2 -> {
                    returnList = loadDailyQualityDurationList(account)
                }
            }
        }
        return returnList
    }

    /**
     * Weekly counterpart of the daily duration query, with the same null result for a missing DAO
     * or a dataType outside 0 to 2.
     */
    private fun weeklyDurationDataList(account: String, dataType: Int) : List<SleepWeeklyLong>? {
        var returnList: List<SleepWeeklyLong>? = null
        AppDatabase.singleton.sleepDataDao?.apply {
            when (dataType) {
                0 -> {
                    returnList = loadWeeklyDurationList(account)//等价于this.loadWeeklyDurationList(account)
                }

                1 -> {
                    returnList = loadWeeklyDeepDurationList(account)
                }

                2 -> {
                    returnList = loadWeeklyQualityDurationList(account)
                }
            }
        }
        return returnList
    }

    /**
     * Monthly counterpart; the loader expects rows newest first and matches them by monthInt()
     * rather than by position.
     */
    private fun monthlyDurationDataList(account: String, dataType: Int) : List<SleepMonthlyLong>? {
        var returnList: List<SleepMonthlyLong>? = null
        AppDatabase.singleton.sleepDataDao?.apply {
            when (dataType) {
                0 -> {
                    returnList = loadMonthlyDurationList(account)//等价于this.loadMonthlyDurationList(account)
                }

                1 -> {
                    returnList = loadMonthlyDeepDurationList(account)
                }

                2 -> {
                    returnList = loadMonthlyQualityDurationList(account)
                }
            }
        }
        return returnList
    }


    // dataType: 3 心率下降，4 HRV，5 呼吸率，6 血氧，9 心率
    private fun dailyDataList(account: String, dataType: Int): List<SleepDailyDouble>? {
        // Handles codes 3, 4, 5, 6 and 9 only; any other code, or a null DAO, yields null and the
        // value loader posts nothing.
        var returnList: List<SleepDailyDouble>? = null
        AppDatabase.singleton.sleepDataDao?.apply {
            when (dataType) {
                3 -> {
                    returnList = loadDailyHrDipList(account)//等价于this.loadDailyHrDipList(account)
                }

                5 -> {
                    returnList = loadDailyBrList(account)
                }

                9 -> {
                    returnList = loadDailyHrList(account)
                }

                4 -> {
                    returnList = loadDailyHrvList(account)
                }

                6 -> {
                    returnList = loadDailySpO2List(account)
                }
            }
        }
        return returnList
    }

    /**
     * Weekly rows for the value types; the loader matches them to slots through their week field.
     */
    private fun weeklyDataList(account: String, dataType: Int) : List<SleepWeeklyDouble>? {
        var returnList: List<SleepWeeklyDouble>? = null
        AppDatabase.singleton.sleepDataDao?.apply {
            when (dataType) {
                3 -> {
                    returnList = loadWeeklyHrDipList(account)//等价于this.loadWeeklyHrDipList(account)
                }

                5 -> {
                    returnList = loadWeeklyBrList(account)
                }

                9 -> {
                    returnList = loadWeeklyHrList(account)
                }

                4 -> {
                    returnList = loadWeeklyHrvList(account)
                }

                6 -> {
                    returnList = loadWeeklySpO2List(account)
                }
            }
        }
        return returnList
    }

    /**
     * Monthly rows for the value types, matched to slots through monthInt().
     */
    private fun monthlyDataList(account: String, dataType: Int) : List<SleepMonthlyDouble>? {
        var returnList: List<SleepMonthlyDouble>? = null
        AppDatabase.singleton.sleepDataDao?.apply {
            when (dataType) {
                3 -> {
                    returnList = loadMonthlyHrDipList(account)//等价于this.loadMonthlyHrDipList(account)
                }

                5 -> {
                    returnList = loadMonthlyBrList(account)
                }

                9 -> {
                    returnList = loadMonthlyHrList(account)
                }

                4 -> {
                    returnList = loadMonthlyHrvList(account)
                }

                6 -> {
                    returnList = loadMonthlySpO2List(account)
                }
            }
        }
        return returnList
    }


    /**
     * Returns 0f when no daily pass has stored an average for this dataType yet, for example when
     * the weekly or monthly view is loaded first.
     */
    @Synchronized
    private fun getAvgValue4Weeks(dataType : Int) : Float {
        return avgValue4WeeksArray.get(dataType)?: 0f
    }

    /**
     * 在子线程中从数据库读取时长类数据，按section（0:日，1:周，2:月）整理后发布
     */
    fun loadSleepDurationData(section: Int, dataType: Int) {
        // Each call starts a new thread, so overlapping calls run in parallel and post in whatever
        // order they finish.
        Thread {
            val account = RingMediator.getSignInAccount()
            when (section) {
                0 -> {
                    // The daily timeline starts from the day that getWeekEndCal gives for today,
                    // normalised by getDayStartCal, and walks backwards one day per loop pass.
                    var cal = todayCalendar().getWeekEndCal().getDayStartCal()
                    var year = cal.get(Calendar.YEAR)
                    var dayOfYear = cal.get(Calendar.DAY_OF_YEAR)
                    var dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)

                    loge("loadData year:${year}, dayOfYear:${dayOfYear}, ${cal.time}")
                    // Stays 0 when no slot equals selectedCal exactly.
                    var posSelected = 0
                    dailyDurationDataList(account, dataType)?.apply {
                        val postDailyList = ArrayList<Pair<Calendar, Float?>>()
                        val count = size
                        val minSize = 7
                        var itemIndex = 0
                        var min = 0f
                        var max = 0f
                        // The weekly and monthly counters share one scheme: -1 means no match yet,
                        // 0 to 6 (or 0 to 27) counts slots since the first matched day, and -2
                        // means the window is closed.
                        var weeklyCount = -1// 计数
                        var weeklyNum = 0// 参与平均的天数
                        var weeklySum = 0f
                        var weeklyReal = 0f

                        var monthlyCount = -1// 计数
                        var monthlyNum = 0// 参与平均的天数
                        var monthlySum = 0f
                        var monthlyReal = 0f
                        // The loop ends once itemIndex reaches max(size, 7). An item is consumed
                        // only when its day matches, while past the end each pass throws and adds
                        // a null slot. Worked example: the start day is 101 and the rows are for
                        // days 100 and 98. Slot 101 is null, 100 takes row 0, 99 is null, 98 takes
                        // row 1, and then days 97 to 93 are null while itemIndex climbs from 2 to
                        // 7. That gives 9 slots.
                        while (itemIndex < count.coerceAtLeast(minSize)) {
                            // A fresh start-of-day calendar per slot, so every slot in the posted
                            // list is a separate object.
                            val newCal = Calendar.getInstance().getDayStartCal()

                            newCal.set(Calendar.YEAR, year)
                            newCal.set(Calendar.DAY_OF_YEAR, dayOfYear)
                            try {
                                // Reading past the end throws IndexOutOfBoundsException, which the
                                // catch below turns into a null slot plus an index step. That path
                                // is what ends the loop once the rows run out.
                                val it = this[itemIndex] // 越界时抛出异常，按无数据处理
                                // Milliseconds to hours, for example 27_000_000 ms gives 7.5 h.
                                val dataValue = it.value / 3600_000f
                                // Min and max are updated from the row under the cursor even when
                                // it does not match this slot, so one row can be checked on
                                // several passes. They stay 0 when the list is empty.
                                if (itemIndex == 0) {
                                    min = dataValue
                                    max = min
                                } else if (dataValue > max) {
                                    max = dataValue
                                } else if (dataValue < min) {
                                    min = dataValue
                                }
                                // Matching uses day of year only, and the rows must be ordered
                                // newest first for the backward walk to meet them. A row that does
                                // not match stays under the cursor for the next, earlier day.
                                if (it.day.toInt() == dayOfYear) {
                                    postDailyList.add(newCal to dataValue)
                                    itemIndex++
                                    when {
                                        // The first matched day opens both averaging windows; null
                                        // days before it are not counted.
                                        weeklyCount == -1 -> {
                                            weeklyCount = 0
                                        }
                                    }
                                    when (weeklyCount) {
                                        in 0 until 7 -> {
                                            weeklySum += dataValue
                                            weeklyNum++
                                        }
                                    }
                                    when {
                                        monthlyCount == -1 -> {
                                            monthlyCount = 0
                                        }
                                    }
                                    when (monthlyCount) {
                                        in 0 until 28 -> {
                                            monthlySum += dataValue
                                            monthlyNum++
                                        }
                                    }
                                } else {
                                    postDailyList.add(newCal to null)
                                }
                                // The window advances on every slot that ends inside the try
                                // block, matched or null. Slots from the catch path do not advance
                                // it. After 7 slots it closes with -2, so the weekly average
                                // covers only matched days among the 7 slots starting at the first
                                // match.
                                when (weeklyCount) {
                                    in 0 until 7 -> weeklyCount++
                                }
                                when {
                                    // -2 lies outside 0 until 7, so later matches no longer add to
                                    // weeklySum.
                                    weeklyCount >= 7 -> {
                                        weeklyCount = -2
                                    }
                                }
                                when (monthlyCount) {
                                    in 0 until 28 -> monthlyCount++
                                }
                                when {
                                    monthlyCount >= 28 -> {
                                        monthlyCount = -2// 大于等于此值时，已无需再处理
                                    }
                                }
                            } catch (e: Exception) {
                                // This is also the path for an empty list, which gives exactly 7
                                // null slots.
                                postDailyList.add(newCal to null) // null表示没有数据
                                itemIndex++
                            }
                            // Later matches overwrite earlier ones, but exact millisecond equality
                            // means at most one day can match.
                            if (newCal.timeInMillis == selectedCal.timeInMillis) {
                                posSelected = postDailyList.size - 1
                            }
                            // Crossing into the previous year: cal gets the earlier year, and
                            // getActualMaximum gives 365 or 366 as the new day of year.
                            if (dayOfYear == 1) {
                                year--
                                cal.set(Calendar.YEAR, year)
                                dayOfYear = cal.getActualMaximum(Calendar.DAY_OF_YEAR)
                            } else {
                                dayOfYear--
                            }
                            dayOfWeek = if (dayOfWeek == 1) {
                                7
                            } else {
                                dayOfWeek - 1
                            }
                        }
                        // Takes the same monitor as getAvgValue4Weeks, so a weekly or monthly
                        // thread reading the cache does not interleave with this write.
                        synchronized(this@SleepValueViewModel) {// 对于多线程操作的资源，必须保证其同步性
                            postDailyList.apply {
                                if (weeklyNum > 0) {
                                    weeklyReal = weeklySum / weeklyNum
                                    weeklyReal = weeklyReal.round()
                                }
                                if (monthlyNum > 0) {
                                    monthlyReal = monthlySum / monthlyNum
                                    monthlyReal = monthlyReal.round()
                                }
                                // Stored even when no day matched, in which case monthlyReal is 0f
                                // and later weekly or monthly posts show 0.
                                avgValue4WeeksArray.put(dataType,monthlyReal)
                            }
                        }
                        // The first element is the 7-slot average, not the 28-slot one; the
                        // 28-slot value reaches observers only through the weekly and monthly
                        // passes.
                        val triple = Triple(Triple(weeklyReal, max, min), posSelected, postDailyList)
                        dailyList.postValue(triple)// 通知观察者，数据变更了
                        // Called after postValue on this background thread, so the acceptor may
                        // run before LiveData observers are notified.
                        mTripleExAcceptor?.onAcceptTripleEx(TripleEx(section, dataType, triple))
                    }
                    loge("loadByDaily Completed---------------------------")
                }
                2 -> {
                    // The monthly timeline starts at the last month of the current half-year.
                    // Worked example: MONTH 8 (September) gives 11, so the slots begin at December
                    // of this year and run back through July.
                    var cal = todayCalendar()
                    var year = cal.get(Calendar.YEAR)
                    val month = cal.get(Calendar.MONTH)
                    var month1 = if (month > 5) 11 else 5 // 从当前所在半年的最后一个月开始向前推
                    loge("loadByMonthly Start---------------------------")
                    monthlyDurationDataList(account, dataType)?.apply {
                        forEach { logi("loadByMonthly $it") }
                        val postMonthlyList = ArrayList<Pair<Calendar, Float?>>()
                        val minSize = 6
                        var itemIndex = 0
                        var max = 0f
                        var min = 0f
                        var posSelected = 0
                        // Unlike the daily and weekly loops, this stops when there are at least 6
                        // slots and every row has been consumed. Unmatched rows never advance
                        // itemIndex; a row is passed only once the walk reaches its month.
                        while (postMonthlyList.size < minSize || itemIndex < this.size) {
                            val newCal = Calendar.getInstance().getDayStartCal()
                            newCal.set(Calendar.YEAR, year)
                            newCal.set(Calendar.MONTH, month1)
                            logi("loadByMonthly ${newCal.get(Calendar.YEAR)}-${newCal.get(Calendar.MONTH)} index $itemIndex")
                            try {
                                // Past the end of the list this throws, and the catch adds a null
                                // without moving the index. The size check is what ends the loop
                                // then.
                                val it = this[itemIndex]
                                val dataValue = it.value / 3600_000f
                                if (itemIndex == 0) {
                                    max = dataValue
                                    min = max
                                } else if (dataValue > max) {
                                    max = dataValue
                                } else if (dataValue < min) {
                                    min = dataValue
                                }
                                // Only the month number is compared, not the year.
                                if (it.monthInt()== month1) {
                                    logi("loadByMonthly month(${month1}) match, add it")
                                    postMonthlyList.add(newCal to dataValue)
                                    itemIndex++
                                } else {
                                    logi("loadByMonthly month $month1, but it.month ${it.monthInt()}, add null")
                                    postMonthlyList.add(newCal to null)
                                }
                            } catch (e: Exception) {
                                logi("loadByMonthly month $month1, but it.month null, add null")
                                postMonthlyList.add(newCal to null)
                            }
                            // The month-only comparison keeps overwriting, so with more than 12
                            // slots the oldest slot in the selected month wins.
                            if (newCal.get(Calendar.MONTH) == selectedCal.get(Calendar.MONTH)) {
                                posSelected = postMonthlyList.size - 1
                            }
                            // Rolls from January back to December of the previous year.
                            if (month1 == 0) {
                                year--
                                month1 = 11
                            } else {
                                month1--
                            }
                        }

                        // The average slot carries the 28-slot daily average cached for this
                        // dataType, not an average of the monthly slots.
                        val triple = Triple(Triple(getAvgValue4Weeks(dataType), max, min), posSelected, postMonthlyList)
                        monthlyList.postValue(triple)// 通知观察者，数据变更了

                        mTripleExAcceptor?.onAcceptTripleEx(TripleEx(section, dataType, triple))

                    }
                    loge("loadByMonthly Completed---------------------------")
                }
                1 -> {
                    var cal = todayCalendar()
                    var year = cal.get(Calendar.YEAR)
                    // The week number is read with the calendar's default first day of week;
                    // todayCalendar may define that.
                    var week = cal.get(Calendar.WEEK_OF_YEAR)

                    // For example, 30 December counted as week 1 moves the year forward. Each slot
                    // then sets January before the week, so week 1 is built in the new year.
                    val isEndOfYear = cal.get(Calendar.MONTH) == Calendar.DECEMBER && week == 1 // 12月里的日期已属于下一年的第1周
                    if (isEndOfYear) {
                        year++
                    }
                    // An early-January day can still belong to the last week of the previous year.
                    if (cal.get(Calendar.MONTH) == Calendar.JANUARY && week > cal.get(Calendar.DAY_OF_YEAR)) {
                        // For example, 2 January in week 53 gives 53 > 2, so the year steps back
                        // to the year that week belongs to.
                        year--
                    }
                    loge("loadByWeekly Start---------------------------")
                    var posSelected = 0
                    weeklyDurationDataList(account, dataType)?.apply {
                        val postWeeklyList = ArrayList<Pair<Calendar, Float?>>()
                        val minSize = 8
                        var itemIndex = 0
                        var max = 0f
                        var min = 0f
                        // Same stopping rule as the daily loop, with a minimum of 8 slots: rows
                        // are consumed on a week match or skipped past once the list is exhausted.
                        while (itemIndex < this.size.coerceAtLeast(minSize)) {
                            val newCal = Calendar.getInstance().getDayStartCal()
                            newCal.set(Calendar.YEAR, year)
                            if (isEndOfYear) {
                                newCal.set(Calendar.MONTH, Calendar.JANUARY)
                            }
                            // WEEK_OF_YEAR is set last on a calendar whose other fields come from
                            // the current time, and getDayStartCal normalises the time of day.
                            newCal.set(Calendar.WEEK_OF_YEAR, week)
                            try {
                                val it = this[itemIndex] // 越界时抛出异常，按无数据处理
                                val dataValue = it.value / 3600_000f
                                if (itemIndex == 0) {
                                    max = dataValue
                                    min = max
                                } else if (dataValue > max) {
                                    max = dataValue
                                } else if (dataValue < min) {
                                    min = dataValue
                                }
                                // Matching uses the week number only, so rows must be newest first
                                // and in step with the backward week walk.
                                if (it.week.toInt() == week) {
                                    postWeeklyList.add(newCal to dataValue)
                                    itemIndex++
                                } else {
                                    postWeeklyList.add(newCal to null)
                                }
                            } catch (e: Exception) {
                                postWeeklyList.add(newCal to null)
                                itemIndex++
                            }
                            // Only the week number is compared, so the same week number in an
                            // earlier year also matches and, coming later, overwrites.
                            if (newCal.get(Calendar.WEEK_OF_YEAR) == selectedCal.get(Calendar.WEEK_OF_YEAR)) {
                                posSelected = postWeeklyList.size - 1
                            }
                            // Week 1 rolls back to the previous year's last week, 52 or 53 as
                            // getActualMaximum reports for a fresh calendar set to that year.
                            if (week == 1) {
                                year--
                                cal = Calendar.getInstance()
                                cal.set(Calendar.YEAR, year)
                                week = cal.getActualMaximum(Calendar.WEEK_OF_YEAR)
                            } else {
                                week--
                            }
                        }
                        logi("loadByWeekly ---------------------------")

                        val triple = Triple(Triple(getAvgValue4Weeks(dataType), max, min), posSelected, postWeeklyList)
                        weeklyList.postValue(triple)// 通知观察者，数据变更了
                        mTripleExAcceptor?.onAcceptTripleEx(TripleEx(section, dataType, triple))
                        loge("loadByWeekly Completed---------------------------")
                    }
                }
            }
        }.start()
    }


    /**
     * 在子线程中从数据库读取数值类数据（心率、HRV、呼吸率、血氧等），按section（0:日，1:周，2:月）整理后发布
     */
    fun loadSleepData(section: Int, dataType: Int) {
        // Same three timelines as loadSleepDurationData, but for the value types 3 to 6 and 9.
        // Values stay in stored units, rounded except for type 3, and min and max are kept as
        // Double from the raw values.
        Thread {
            val account = RingMediator.getSignInAccount()
            when (section) {
                0 -> {
                    var cal = todayCalendar().getWeekEndCal().getDayStartCal()
                    var year = cal.get(Calendar.YEAR)
                    var dayOfYear = cal.get(Calendar.DAY_OF_YEAR)
                    var dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)

                    loge("loadData year:${year}, dayOfYear:${dayOfYear}, ${cal.time}")
                    var posSelected = 0
                    loge("loadByDaily Start---------------------------")
                    // Declared outside the apply block, but reset on every call, since each call
                    // runs its own lambda.
                    var monthlyCount = -1// 计数
                    var monthlyNum = 0// 参与平均的天数
                    var monthlySum = 0f
                    var monthlyReal = 0f
                    dailyDataList(account, dataType)?.apply {
                        val postDailyList = ArrayList<Pair<Calendar, Float?>>()
                        val count = size
                        val minSize = 7
                        var itemIndex = 0
                        var max = 0.0
                        var min = 0.0
                        var weeklyCount = -1// 计数
                        var weeklyNum = 0// 参与平均的天数
                        var weeklySum = 0f
                        var weeklyReal = 0f
                        while (itemIndex < count.coerceAtLeast(minSize)) {
                            val newCal = Calendar.getInstance().getDayStartCal()

                            newCal.set(Calendar.YEAR, year)
                            newCal.set(Calendar.DAY_OF_YEAR, dayOfYear)
                            try {
                                val it = this[itemIndex] // 越界时抛出异常，按无数据处理
                                // Raw stored value with no unit conversion; min and max below use
                                // this unrounded number.
                                val dataValue = it.value
                                if (itemIndex == 0) {
                                    min = dataValue
                                    max = min
                                } else if (dataValue > max) {
                                    max = dataValue
                                } else if (dataValue < min) {
                                    min = dataValue
                                }
                                if (it.day.toInt() == dayOfYear) {
                                    logi("loadByDaily dayOfYear(${dayOfYear}) match, add it")
                                    // Type 3 keeps full precision in the slot, and the others go
                                    // through the round() utility. Averages are then built from
                                    // these rounded slot values.
                                    var realmonthData = dataValue.toFloat()
                                    if (dataType != 3){
                                        realmonthData = realmonthData.round()
                                    }
                                    postDailyList.add(newCal to realmonthData)
                                    itemIndex++
                                    when {
                                        weeklyCount == -1 -> {
                                            weeklyCount = 0
                                        }
                                    }
                                    when (weeklyCount) {
                                        in 0 until 7 -> {
                                            weeklySum += realmonthData
                                            weeklyNum++
                                        }
                                    }
                                    when {
                                        monthlyCount == -1 -> {
                                            monthlyCount = 0
                                        }
                                    }
                                    when (monthlyCount) {
                                        in 0 until 28 -> {
                                            monthlySum += realmonthData
                                            monthlyNum++
                                        }
                                    }
                                } else {
                                    logi("loadByDaily dayOfYear${dayOfYear}, but it.day ${it.day}, add null")
                                    postDailyList.add(newCal to null)
                                }
                                when (weeklyCount) {
                                    in 0 until 7 -> weeklyCount++
                                }
                                when {
                                    weeklyCount >= 7 -> {
                                        weeklyCount = -2
                                    }
                                }
                                when (monthlyCount) {
                                    in 0 until 28 -> monthlyCount++
                                }
                                when {
                                    monthlyCount >= 28 -> {
                                        monthlyCount = -2// 大于等于此值时，已无需再处理
                                    }
                                }
                            } catch (e: Exception) {
                                postDailyList.add(newCal to null) // null表示没有数据
                                itemIndex++
                            }
                            // Exact millisecond match as in the duration loader; the logs record
                            // both dates for each slot.
                            if (newCal.timeInMillis == selectedCal.timeInMillis) {
                                posSelected = postDailyList.size - 1
                                logi("loadByDailySelectPos ${newCal.timeInMillis.toDateString()}, ${selectedCal.timeInMillis.toDateString()} $posSelected")
                            } else {
                                logi("loadByDailySelectPos ${newCal.timeInMillis.toDateString()}, ${selectedCal.timeInMillis.toDateString()} xxxx")
                            }
                            if (dayOfYear == 1) {
                                year--
                                cal.set(Calendar.YEAR, year)
                                dayOfYear = cal.getActualMaximum(Calendar.DAY_OF_YEAR)
                            } else {
                                dayOfYear--
                            }
                            dayOfWeek = if (dayOfWeek == 1) {
                                7
                            } else {
                                dayOfWeek - 1
                            }
                        }
                        // Shares the monitor with getAvgValue4Weeks, keeping the cached average
                        // consistent for concurrent weekly and monthly threads.
                        synchronized(this@SleepValueViewModel) {// 对于多线程操作的资源，必须保证其同步性
                            postDailyList.apply {
                                if (weeklyNum > 0) {
                                    weeklyReal = weeklySum / weeklyNum
                                    // Type 3 averages use round(2) and the others use the default
                                    // round(), matching how their slot values were rounded above.
                                    weeklyReal = if (dataType == 3) weeklyReal.round(2) else weeklyReal.round()
                                }
                                if (monthlyNum > 0) {
                                    monthlyReal = monthlySum / monthlyNum
                                    monthlyReal = if (dataType == 3) monthlyReal.round(2) else monthlyReal.round()
                                }
                            }
                            logi("loadByDaily postDailyList size:${postDailyList.size}--------------------------------")
                            // Unlike the duration loader, the cache write happens after the log
                            // line, still inside the lock; 0f is stored when no day matched.
                            avgValue4WeeksArray.put(dataType,monthlyReal)
                        }
                        // Max and min are narrowed from Double to Float only here, after the scan.
                        val triple = Triple(Triple(weeklyReal, max.toFloat(), min.toFloat()), posSelected, postDailyList)
                        dailyList.postValue(triple)// 通知观察者，数据变更了
                        mTripleExAcceptor?.onAcceptTripleEx(TripleEx(section, dataType, triple))
                    }
                    loge("loadByDaily Completed---------------------------")
                }
                2 -> {
                    var cal = todayCalendar()
                    var year = cal.get(Calendar.YEAR)
                    val month = cal.get(Calendar.MONTH)
                    // Same half-year start as the duration loader: months 0 to 5 start at June and
                    // 6 to 11 start at December of the current year.
                    var month1 = if (month > 5) 11 else 5 // 从当前所在半年的最后一个月开始向前推
                    loge("loadByMonthly Start---------------------------")
                    monthlyDataList(account, dataType)?.apply {
                        val postMonthlyList = ArrayList<Pair<Calendar, Float?>>()
                        val minSize = 6
                        var itemIndex = 0
                        var max = 0.0
                        var min = 0.0
                        var posSelected = 0
                        // Ends once there are at least 6 slots and all rows are consumed; a row's
                        // index advances only when its month is reached.
                        while (postMonthlyList.size < minSize || itemIndex < this.size) {
                            val newCal = Calendar.getInstance().getDayStartCal()
                            newCal.set(Calendar.YEAR, year)
                            newCal.set(Calendar.MONTH, month1)

                            try {
                                val it = this[itemIndex]
                                val dataValue = it.value
                                if (itemIndex == 0) {
                                    min = dataValue
                                    max = min
                                } else if (dataValue > max) {
                                    max = dataValue
                                } else if (dataValue < min) {
                                    min = dataValue
                                }
                                // Month-only comparison; the value is rounded unless the type is
                                // 3.
                                if (it.monthInt() == month1) {
                                    logi("loadByMonthly month(${month1}) match, add it ${dataValue}, dataValue.toFloat() ${dataValue.toFloat()}, dataValue.toFloat().round() ${dataValue.toFloat().round()}")
                                    var realValue = dataValue.toFloat()
                                    if (dataType != 3){
                                        realValue = realValue.round()
                                    }
                                    postMonthlyList.add(newCal to realValue)
                                    itemIndex++
                                } else {
                                    logi("loadByMonthly month $month1, but it.day ${it.monthInt()}, add null")
                                    postMonthlyList.add(newCal to null)
                                }
                            } catch (e: Exception) {
                                logi("loadByMonthly month $month1, but it.day null, add null")
                                postMonthlyList.add(newCal to null)
                            }
                            // Month-only match; the last matching slot, which is the oldest, sets
                            // posSelected.
                            if (newCal.get(Calendar.MONTH) == selectedCal.get(Calendar.MONTH)) {
                                posSelected = postMonthlyList.size - 1
                            }
                            if (month1 == 0) {
                                year--
                                month1 = 11
                            } else {
                                month1--
                            }
                        }

                        // The average comes from the daily cache for this dataType and is 0f until
                        // a daily value pass has run.
                        val triple = Triple(Triple(getAvgValue4Weeks(dataType), max.toFloat(), min.toFloat()), posSelected, postMonthlyList)
                        monthlyList.postValue(triple)// 通知观察者，数据变更了

                        mTripleExAcceptor?.onAcceptTripleEx(TripleEx(section, dataType, triple))

                    }
                    loge("loadByMonthly Completed---------------------------")
                }
                1 -> {
                    var cal = todayCalendar()
                    var year = cal.get(Calendar.YEAR)
                    // Same year adjustments as the duration weekly pass, for weeks that straddle a
                    // year boundary.
                    var week = cal.get(Calendar.WEEK_OF_YEAR)

                    val isEndOfYear = cal.get(Calendar.MONTH) == Calendar.DECEMBER && week == 1 // 12月里的日期已属于下一年的第1周
                    if (isEndOfYear) {
                        year++
                    }
                    // An early-January day can still belong to the last week of the previous year.
                    if (cal.get(Calendar.MONTH) == Calendar.JANUARY && week > cal.get(Calendar.DAY_OF_YEAR)) {
                        year--
                    }
                    loge("loadByWeekly Start---------------------------")
                    var posSelected = 0
                    weeklyDataList(account, dataType)?.apply {
                        val postWeeklyList = ArrayList<Pair<Calendar, Float?>>()
                        val minSize = 8
                        var itemIndex = 0
                        var max = 0.0
                        var min = 0.0
                        // At least 8 slots, with more when rows remain after gaps, since unmatched
                        // weeks add null without consuming a row.
                        while (itemIndex < this.size.coerceAtLeast(minSize)) {
                            val newCal = Calendar.getInstance().getDayStartCal()
                            newCal.set(Calendar.YEAR, year)
                            if (isEndOfYear) {
                                newCal.set(Calendar.MONTH, Calendar.JANUARY)
                            }
                            newCal.set(Calendar.WEEK_OF_YEAR, week)
                            try {
                                val it = this[itemIndex] // 越界时抛出异常，按无数据处理
                                val dataValue = it.value
                                if (itemIndex == 0) {
                                    max = dataValue
                                    min = max
                                } else if (dataValue > max) {
                                    max = dataValue
                                } else if (dataValue < min) {
                                    min = dataValue
                                }
                                // Week-number match only; type 3 values stay unrounded as in the
                                // daily and monthly value passes.
                                if (it.week.toInt() == week) {
                                    var realValue = dataValue.toFloat()
                                    if (dataType != 3){
                                        realValue = realValue.round()
                                    }
                                    postWeeklyList.add(newCal to realValue)
                                    itemIndex++
                                } else {
                                    postWeeklyList.add(newCal to null)
                                }
                            } catch (e: Exception) {
                                postWeeklyList.add(newCal to null)
                                itemIndex++
                            }
                            if (newCal.get(Calendar.WEEK_OF_YEAR) == selectedCal.get(Calendar.WEEK_OF_YEAR)) {
                                posSelected = postWeeklyList.size - 1
                            }
                            // This branch reuses cal, setting only its year before asking for that
                            // year's maximum week number.
                            if (week == 1) {
                                year--
                                cal.set(Calendar.YEAR, year)
                                week = cal.getActualMaximum(Calendar.WEEK_OF_YEAR)
                            } else {
                                week--
                            }
                        }

                        // As in the other weekly and monthly passes, the average field is the
                        // cached 28-slot daily average.
                        val triple = Triple(Triple(getAvgValue4Weeks(dataType), max.toFloat(), min.toFloat()), posSelected, postWeeklyList)
                        weeklyList.postValue(triple)// 通知观察者，数据变更了
                        mTripleExAcceptor?.onAcceptTripleEx(TripleEx(section, dataType, triple))
                        loge("loadByWeekly Completed---------------------------")

                    }
                }
            }
        }.start()
    }
}
