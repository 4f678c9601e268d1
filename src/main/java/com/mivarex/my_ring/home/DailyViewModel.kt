/*
 * Builds history summaries for one day, one week or one month around the selected calendar date
 * and hands them to a single registered listener. loadData dispatches on timeType (0 day, 1 week,
 * 2 month) and then on dataType; only 9 and 4 lead to a query. Each loader starts its own thread,
 * reads the signed-in account's rows from the historical DAO, and computes average, maximum and
 * minimum. It then serializes the result with GsonUtils and wraps it in a HistoricalRecordEx.
 * Register the acceptor and set calendar before loading, because the worker thread reads both.
 */
package com.mivarex.my_ring.home

import com.mivarex.my_ring.RingMediator
import com.mivarex.my_ring.db.AppDatabase
import com.mivarex.my_ring.db.DailyDoubleSample
import com.mivarex.my_ring.db.HistoryRecordDailyDouble
import com.mivarex.my_ring.db.HistoryRecordDailyResult
import com.mivarex.my_ring.db.HistoryRecordOnceDouble
import com.mivarex.my_ring.db.HistoryRecordOnceResult
import com.mivarex.my_ring.sleep.CalendarHR
import com.mivarex.my_ring.sleep.HistoricalRecordEx
import com.mivarex.my_ring.sleep.TripleExAcceptor
import com.mivarex.my_ring.sleep.toCalendarHR
import com.mivarex.gswellness.hardware.composer.utils.GsonUtils
import com.mivarex.my_ring.util.getDayEnd
import com.mivarex.my_ring.util.getDayStart
import com.mivarex.my_ring.util.getDayStartCal
import com.mivarex.my_ring.util.getMonthEndCal
import com.mivarex.my_ring.util.getMonthStartCal
import com.mivarex.my_ring.util.getWeekEndCal
import com.mivarex.my_ring.util.getWeekStartCal
import com.mivarex.my_ring.util.logi
import com.mivarex.my_ring.util.todayCalendar

import java.util.Calendar

/**
 * Process-wide single instance reached through get(), so calendar and the acceptor are shared by
 * every caller.
 */
class DailyViewModel {
    companion object {
        /**
         * SYNCHRONIZED lazy creates the instance once, even if get() is first called from several
         * threads at the same time.
         */
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            DailyViewModel()
        }

        fun get() = instance
    }

    /**
     * Reference date for every query. Loaders read it when their thread runs, not when loadData is
     * called, so changing it in between shifts the range that is queried.
     */
    var calendar: Calendar = todayCalendar()

    /**
     * Only one acceptor is kept. A later registration replaces the earlier one, and while it is
     * null, finished results are computed and then dropped.
     */
    private var mTripleExAcceptor: TripleExAcceptor? = null
    fun registerTripleExAcceptor(tripleExAcceptor: TripleExAcceptor) {
        mTripleExAcceptor = tripleExAcceptor
    }

    /**
     * timeType values other than 0, 1 and 2 do nothing, and no callback is made for them.
     */
    fun loadData(timeType: Int, dataType: Int) {
        when (timeType) {
            0 -> dailyDataList(timeType, dataType)
            1 -> weeklyDataList(timeType, dataType)
            2 -> monthlyDataList(timeType, dataType)
        }
    }

    /**
     * The daily, weekly and monthly dispatchers pass on only dataType 9 or 4; any other value
     * returns without starting a thread.
     */
    private fun dailyDataList(timeType: Int, dataType: Int) {
        when (dataType) {
            9 -> {
                loadOnceData(timeType, dataType)
            }
            4 -> {
                loadOnceData(timeType, dataType)
            }
        }
    }

    private fun weeklyDataList(timeType: Int, dataType: Int) {
        when (dataType) {
            9 -> {
                loadWeeklyData(timeType, dataType)
            }
            4 -> {
                loadWeeklyData(timeType, dataType)
            }
        }

    }

    private fun monthlyDataList(timeType: Int, dataType: Int) {
        when (dataType) {
            9 -> {
                loadMonthlyData(timeType, dataType)
            }
            4 -> {
                loadMonthlyData(timeType, dataType)
            }
        }
    }


    /**
     * Runs the single-day query off the calling thread, so the acceptor is called on this new
     * thread, not the caller's.
     */
    fun loadOnceData(timeType: Int, dataType: Int) {
        Thread {
            loadOnceHr(timeType, dataType)
        }.start()
    }

    /**
     * If historicalDao is null, nothing is delivered at all, and the acceptor gets no empty
     * result.
     */
    private fun loadOnceHr(timeType: Int, dataType: Int) {
        val account = RingMediator.getSignInAccount()
        val dao = AppDatabase.singleton.historicalDao
        if (dao != null) {
            val dayStart = calendar.getDayStart()
            val dayEnd = calendar.getDayEnd()
            // 9 selects the loadOnceHrData query and 4 the loadOnceHrvData query; the else branch
            // is reached only when this loader is called directly with another dataType.
            val list = when (dataType) {
                9 -> {
                    dao.loadOnceHrData(account, dayStart, dayEnd)
                }
                4 -> {
                    dao.loadOnceHrvData(account, dayStart, dayEnd)
                }
                else -> {
                    emptyList<HistoryRecordOnceDouble>()
                }
            }
            val result = if (list.isNotEmpty()) {
                // The first element overwrites both sentinels, so they never reach the result.
                // Example: values 60, 72 and 66 give max 72, min 60 and avg 66.
                var max = Int.MIN_VALUE.toDouble()
                var min = Int.MAX_VALUE.toDouble()
                var sum = 0.0
                for (iter in list) {
                    if (iter.value > max) {
                        max = iter.value
                    }
                    if (iter.value < min) {
                        min = iter.value
                    }
                    sum += iter.value
                }
                val avg = sum / list.size
                HistoryRecordOnceResult(list, avg, max, min)
            } else {
                // An empty day reports 0 for avg, max and min rather than the sentinels.
                HistoryRecordOnceResult(emptyList(), 00.00, 00.00, 00.00)
            }
            val dataJson = GsonUtils.toJson(result)

            val record = HistoricalRecordEx(timeType, dataType, dataJson)
            // The acceptor receives the record on this worker thread.
            mTripleExAcceptor?.onAcceptHistoricalRecordEx(record)
        }
    }

    /**
     * Same pipeline as the single-day load, but it reads one row per day across the week that
     * contains calendar, from the start of its first day to the end of its last day.
     */
    fun loadWeeklyData(timeType: Int, dataType: Int) {
        Thread {
            val account = RingMediator.getSignInAccount()
            val dao = AppDatabase.singleton.historicalDao

            if (dao != null) {
                val dayStart = calendar.getWeekStartCal().getDayStart()
                val dayEnd = calendar.getWeekEndCal().getDayEnd()
                val list = when (dataType) {
                    9 -> {
                        dao.loadDailyHrList(account, dayStart, dayEnd)
                    }
                    4 -> {
                        dao.loadDailyHrvList(account, dayStart, dayEnd)
                    }
                    else -> {
                        emptyList<HistoryRecordDailyDouble>()
                    }
                }
                // max and min combine each day's own max and min, skipping nulls. avg is the sum
                // of non-null daily averages divided by the number of rows, so a row with a null
                // avg still counts in the divisor. Example: daily avgs 60, 70 and null give 130 /
                // 3, about 43.3.
                var max = Int.MIN_VALUE.toDouble()
                var min = Int.MAX_VALUE.toDouble()
                var avg = 00.00
                if (list.isNotEmpty()) {
                    var sum = 0.0
                    for (iter in list) {
                        if (iter.max != null && iter.max!! > max) max = iter.max!!
                        if (iter.min != null && iter.min!! < min) min = iter.min!!
                        if (iter.avg != null) sum += iter.avg!!
                    }
                    avg = sum / list.size
                    // If every row had a null max (or min), the sentinel would remain, so it is
                    // replaced by 0 here.
                    if (max == Int.MIN_VALUE.toDouble()) max = 00.00
                    if (min == Int.MAX_VALUE.toDouble()) min = 00.00
                } else {
                    max = 00.00
                    min = 00.00
                }
                // Walk backwards day by day from the week end, pairing each day with its record or null
                val weekEndCal = calendar.getWeekEndCal().getDayStartCal()
                var year = weekEndCal[Calendar.YEAR]
                var dayOfYear = weekEndCal[Calendar.DAY_OF_YEAR]
                var dayOfWeek = weekEndCal[Calendar.DAY_OF_WEEK]
                val newList = mutableListOf<Pair<CalendarHR, DailyDoubleSample?>>()
                var index = 0
                // At least seven cells are emitted. If the DAO returned more rows than that, the
                // walk continues further back until the list is as long as the rows.
                val limit = list.size.coerceAtLeast(7)
                while (newList.size < limit) {
                    // Starts from today's day start and then overwrites year and day of year, so
                    // only the date differs from cell to cell.
                    val cal = Calendar.getInstance().getDayStartCal()
                    cal[Calendar.YEAR] = year
                    cal[Calendar.DAY_OF_YEAR] = dayOfYear
                    try {
                        val it = list[index]
                        // index advances only on a match while days count downward, so rows pair
                        // with days only when the DAO returns them from latest to earliest day.
                        // Example: rows for day 100 then 98, walking from 100, give sample, null,
                        // sample. A row whose day is later than the walk position is never
                        // matched, leaving all remaining days null.
                        if (it.day == dayOfYear) {
                            logi("loadWeeklyData dayOfYear($dayOfYear) match, add it")
                            newList.add(
                                    cal.toCalendarHR() to
                                            DailyDoubleSample(it.max, it.min, it.avg))
                            index++
                        } else {
                            logi("loadWeeklyData dayOfYear$dayOfYear, but it.day ${it.day}, add null")
                            newList.add(cal.toCalendarHR() to null)
                        }
                    } catch (e: Exception) {
                        newList.add(cal.toCalendarHR() to null)
                        index++
                    }
                    // Crossing the start of the year: day 1 is followed by day 365 or 366 of the
                    // previous year, taken from that year's actual length.
                    if (dayOfYear == 1) {
                        year--
                        weekEndCal[Calendar.YEAR] = year
                        dayOfYear = weekEndCal.getActualMaximum(Calendar.DAY_OF_YEAR)
                    } else {
                        dayOfYear--
                    }
                    if (dayOfWeek == 1) {
                        dayOfWeek = 7
                    } else {
                        dayOfWeek--
                    }
                }
                // newList runs backwards from the week's last day, so its first entry is the
                // latest day.
                val result = HistoryRecordDailyResult(newList, avg, max, min)
                val dataJson = GsonUtils.toJson(result)
                val record = HistoricalRecordEx(timeType, dataType, dataJson)
                mTripleExAcceptor?.onAcceptHistoricalRecordEx(record)
            }
        }.start()
    }

    /**
     * Same as the weekly load, but it spans the month of calendar and walks back from that month's
     * last day.
     */
    fun loadMonthlyData(timeType: Int, dataType: Int) {
        Thread {
            val account = RingMediator.getSignInAccount()
            val dao = AppDatabase.singleton.historicalDao

            if (dao != null) {
                val dayStart = calendar.getMonthStartCal().getDayStart()
                val dayEnd = calendar.getMonthEndCal().getDayEnd()
                val list = when (dataType) {
                    9 -> {
                        dao.loadDailyHrList(account, dayStart, dayEnd)
                    }
                    4 -> {
                        dao.loadDailyHrvList(account, dayStart, dayEnd)
                    }
                    else -> {
                        emptyList<HistoryRecordDailyDouble>()
                    }
                }
                // Aggregation follows the weekly rules: nulls are skipped for max and min, every
                // row counts in the avg divisor, and leftover sentinels become 0.
                var max = Int.MIN_VALUE.toDouble()
                var min = Int.MAX_VALUE.toDouble()
                var avg = 00.00
                if (list.isNotEmpty()) {
                    var sum = 0.0
                    for (iter in list) {
                        if (iter.max != null && iter.max!! > max) max = iter.max!!
                        if (iter.min != null && iter.min!! < min) min = iter.min!!
                        if (iter.avg != null) sum += iter.avg!!
                    }
                    avg = sum / list.size
                    if (max == Int.MIN_VALUE.toDouble()) max = 00.00
                    if (min == Int.MAX_VALUE.toDouble()) min = 00.00
                } else {
                    max = 00.00
                    min = 00.00
                }
                // Walk backwards day by day from the month end, pairing each day with its record or null
                val monthEndCal = calendar.getMonthEndCal().getDayStartCal()
                var year = monthEndCal[Calendar.YEAR]
                var dayOfYear = monthEndCal[Calendar.DAY_OF_YEAR]
                var dayOfWeek = monthEndCal[Calendar.DAY_OF_WEEK]
                val newList = mutableListOf<Pair<CalendarHR, DailyDoubleSample?>>()
                // Emits at least as many cells as the month has days, for example 30 for a 30-day
                // month or 29 for a leap February, and more if the DAO returned more rows.
                val limit = list.size.coerceAtLeast(calendar.getActualMaximum(Calendar.DATE))
                var index = 0
                while (newList.size < limit) {
                    val cal = Calendar.getInstance().getDayStartCal()
                    cal[Calendar.YEAR] = year
                    cal[Calendar.DAY_OF_YEAR] = dayOfYear
                    try {
                        val it = list[index]
                        if (it.day == dayOfYear) {
                            logi("loadMonthlyData dayOfYear($dayOfYear) match, add it")
                            newList.add(
                                    cal.toCalendarHR() to
                                            DailyDoubleSample(it.max, it.min, it.avg))
                            index++
                        } else {
                            logi("loadMonthlyData dayOfYear$dayOfYear, but it.day ${it.day}, add null")
                            newList.add(cal.toCalendarHR() to null)
                        }
                    } catch (e: Exception) {
                        newList.add(cal.toCalendarHR() to null)
                        index++
                    }
                    if (dayOfYear == 1) {
                        year--
                        monthEndCal[Calendar.YEAR] = year
                        dayOfYear = monthEndCal.getActualMaximum(Calendar.DAY_OF_YEAR)
                    } else {
                        dayOfYear--
                    }
                    if (dayOfWeek == 1) {
                        dayOfWeek = 7
                    } else {
                        dayOfWeek--
                    }
                }
                val result = HistoryRecordDailyResult(newList, avg, max, min)
                val dataJson = GsonUtils.toJson(result)
                val record = HistoricalRecordEx(timeType, dataType, dataJson)
                // As in the other loaders, the result reaches the acceptor only if one is
                // registered, and it arrives on this worker thread.
                mTripleExAcceptor?.onAcceptHistoricalRecordEx(record)
            }
        }.start()
    }
}
