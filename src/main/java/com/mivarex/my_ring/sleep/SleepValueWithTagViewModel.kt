/*
 * Builds calendar-aligned daily series for sleep charts from the signed-in account's stored data
 * and publishes them through LiveData. One process-wide instance holds the shared state: the
 * current selection in selectedData and selectedPos, and the latest series in dailyList. Each load
 * method reads its list from the sleep DAO on a new thread. It then walks backward one day at a
 * time from the start of the day that getWeekEndCal gives for today, emitting one row per day,
 * with null where the stored list has no matching day. The walk stops only after a multiple of
 * seven rows, so the series splits into whole weeks.
 */
package com.mivarex.my_ring.sleep

import androidx.lifecycle.MutableLiveData
import com.mivarex.my_ring.RingMediator
import com.mivarex.my_ring.db.AppDatabase
import com.mivarex.my_ring.util.asCalendar
import com.mivarex.my_ring.util.getDayStartCal
import com.mivarex.my_ring.util.getWeekEndCal
import com.mivarex.my_ring.util.round
import com.mivarex.my_ring.util.todayCalendar
import java.util.Calendar

/**
 * Callers share one instance through get(), so the selection and the last series stay in place
 * between loads.
 */
class SleepValueWithTagViewModel {

    companion object {
        /**
         * Created once on first use; SYNCHRONIZED makes concurrent first calls receive the same
         * object.
         */
        private val instance: SleepValueWithTagViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SleepValueWithTagViewModel()
        }
        fun get() = instance
    }

    var selectedPos = 0

    /**
     * Start of the day holding the earliest timestamp that the historical DAO returns for the
     * signed-in account; it is computed on first read and kept afterwards.
     */
    val firstDay: Calendar by lazy {
        AppDatabase.singleton.historicalDao?.firstTs(RingMediator.getSignInAccount()).asCalendar().getDayStartCal()
    }

    /**
     * Holds ((max, min), days), where days runs newest first and each day carries an array of
     * values or null.
     */
    val dailyList = MutableLiveData<Pair<Pair<Number, Number>, List<Pair<Calendar, Array<Number?>?>>>>()
    /**
     * Each load reads this to find the chosen day again; when that day comes up, the load reposts
     * it with fresh values and sets selectedPos to its index.
     */
    var selectedData = MutableLiveData<Pair<Calendar, Array<Number?>?>>()

    // 加载 FTC 每日数据
    fun loadFtcData() {
        // Runs off the caller's thread, so results reach observers only through postValue; if the
        // DAO or its query result is null, nothing is posted.
        Thread {
            AppDatabase.singleton.sleepDataDao?.loadDailyFtcList(RingMediator.getSignInAccount())?.let {
                // d marks the newest day in the series; year and day are decremented together so
                // the walk can cross a year boundary.
                todayCalendar().getWeekEndCal().getDayStartCal().let { d ->
                    var year = d[Calendar.YEAR]
                    var day = d[Calendar.DAY_OF_YEAR]
                    var weekDay = d[Calendar.DAY_OF_WEEK]

                    mutableListOf<Pair<Calendar, Array<Number?>?>>().apply {
                        // Range over every stored entry that is read; reading the first entry (i
                        // == 0) replaces the starting zeros, so the zeros never cap the range.
                        var max = 0.0
                        var min = 0.0
                        ((it.size / 7 + 1) * 7).let { len -> // 保证 7 的整数倍
                            todayCalendar()
                            // The list index only advances once an entry is used for its day or is missing
                            var i = 0
                            // len is the list size rounded up past the next multiple of 7. For
                            // example, 10 entries give len 14, and since i rises by at most one
                            // per row, the loop yields at least 14 rows and ends on a multiple of
                            // 7.
                            while (i < len || size % 7 != 0) {
                                Calendar.getInstance().getDayStartCal().apply {
                                    set(Calendar.YEAR, year)
                                    set(Calendar.DAY_OF_YEAR, day)
                                }.let { cal ->
                                    try {
                                        // Indexing past the end of the list throws; the catch
                                        // turns that into an empty day and still advances i toward
                                        // len.
                                        it[i].run {
                                            if (i == 0) {
                                                max = maxVal
                                                min = minVal
                                            } else {
                                                if (maxVal > max) {
                                                    max = maxVal
                                                }
                                                if (minVal < min) {
                                                    min = minVal
                                                }
                                            }

                                            // Only the day-of-year is compared, so the stored list
                                            // must run newest first; an entry stays at index i
                                            // until the walk reaches its day.
                                            if (day == this.day.toInt()) {
                                                // Each array is ordered max, average, min, and each
                                                // value is passed through round.
                                                val values = arrayOf<Number?>(maxVal.round(), avgVal.round(), minVal.round())
                                                i++
                                                Pair(cal, values)
                                            } else {
                                                Pair(cal, null)
                                            }
                                        }
                                    } catch (e: Exception) {
                                        i++
                                        Pair(cal, null)
                                    }
                                }.also { p ->
                                    add(p)

                                    // Matching by timestamp keeps the chosen day selected across
                                    // reloads even when its index shifts.
                                    if (p.first.timeInMillis == selectedData.value?.first?.timeInMillis) {
                                        selectedPos = this.size - 1
                                        selectedData.postValue(p)
                                    }
                                }

                                // On the first day of a year the walk moves to the last day of the
                                // previous year; getActualMaximum gives 365 or 366 for the year
                                // just set in d.
                                if (day == 1) {
                                    Calendar.getInstance()
                                    d.apply {
                                        set(Calendar.YEAR, --year)
                                        day = getActualMaximum(Calendar.DAY_OF_YEAR)
                                    }
                                } else {
                                    day--
                                }

                                // weekDay counts down from 7 to 1 and then wraps, following
                                // Calendar.DAY_OF_WEEK for each visited day.
                                if (weekDay == 1) {
                                    weekDay = 7
                                } else {
                                    weekDay--
                                }
                            }

                            // max and min are passed through round before posting; the posted list
                            // is the one built in this apply block.
                            dailyList.postValue(Pair(Pair<Number, Number>(max.round(), min.round()), this))
                        }
                    }
                }
            }
        }.start()
    }

    // 加载睡眠时长数据
    fun loadSleepDurationData() {
        // Uses the same backward walk as loadFtcData, but each day holds a single duration, and
        // the three-value arrays are built only after the walk ends.
        Thread {
            AppDatabase.singleton.sleepDataDao?.loadDailyDurationList(RingMediator.getSignInAccount())?.let {
                todayCalendar().getWeekEndCal().getDayStartCal().let { d ->
                    var year = d[Calendar.YEAR]
                    var day = d[Calendar.DAY_OF_YEAR]
                    var weekDay = d[Calendar.DAY_OF_WEEK]

                    var max = 0f
                    var min = 0f
                    val temp = mutableListOf<Pair<Calendar, Float?>>()

                    ((it.size / 7 + 1) * 7).let { len -> // 保证 7 的整数倍
                        todayCalendar()
                        // The list index only advances once an entry is used for its day or is missing
                        var i = 0
                        while (i < len || temp.size % 7 != 0) {
                            Calendar.getInstance().getDayStartCal().apply {
                                set(Calendar.YEAR, year)
                                set(Calendar.DAY_OF_YEAR, day)
                            }.let { cal ->
                                try {
                                    // Converts stored milliseconds to hours; for example,
                                    // 27,000,000 ms / 3,600,000 gives 7.5.
                                    it[i].run {
                                        (value / (1000 * 60 * 60f)).let { v ->
                                            if (i == 0) {
                                                max = v
                                                min = v
                                            } else if (v > max) {
                                                max = v
                                            } else if (v < min) {
                                                min = v
                                            }

                                            if (day == this.day.toInt()) {
                                                i++
                                                Pair(cal, v)
                                            } else {
                                                Pair(cal, null)
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    i++
                                    Pair(cal, null)
                                }
                            }.also { p ->
                                temp.add(p)

                                if (p.first.timeInMillis == selectedData.value?.first?.timeInMillis) {
                                    selectedPos = temp.size - 1
                                    // Posted during the walk with only the middle slot filled,
                                    // because the neighbouring days are filled in only after the
                                    // walk.
                                    selectedData.postValue(Pair(p.first, arrayOf<Number?>(null, p.second, null)))
                                }
                            }

                            if (day == 1) {
                                Calendar.getInstance()
                                d.apply {
                                    set(Calendar.YEAR, --year)
                                    day = getActualMaximum(Calendar.DAY_OF_YEAR)
                                }
                            } else {
                                day--
                            }

                            if (weekDay == 1) {
                                weekDay = 7
                            } else {
                                weekDay--
                            }
                        }

                        var pos = 0
                        val result = mutableListOf<Pair<Calendar, Array<Number?>>>()
                        // Each day's array holds (earlier day, this day, later day). Because temp
                        // runs newest first, pos + 1 is the day before and pos - 1 the day after,
                        // and out-of-range indexes become null. For values [7.5, null, 6.0], the
                        // middle row gets [6.0, null, 7.5].
                        for ((firstC, secondF) in temp) {
                            result.add(
                                Pair(
                                    firstC,
                                    arrayOf<Number?>(
                                        try { temp[pos + 1].second } catch (e: Exception) { null },
                                        secondF,
                                        try { temp[pos - 1].second } catch (e: Exception) { null }
                                    )
                                )
                            )

                            pos++
                        }

                        // Unlike loadFtcData, max and min are posted as raw hours without round.
                        dailyList.postValue(
                            Pair(
                                Pair<Number, Number>(max, min),
                                result
                            )
                        )
                    }
                }
            }
        }.start()
    }
}
