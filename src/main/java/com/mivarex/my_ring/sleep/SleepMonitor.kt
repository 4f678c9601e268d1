/*
 * Passes sleep chart results on to a single outside SleepDataTransferAcceptor. After initialize(),
 * the view models call back with TripleEx or HistoricalRecordEx results. Each result is turned
 * into a QueryResultTransfer carrying a JSON payload and forwarded inside post. The object also
 * observes the tagged daily list of SleepValueWithTagViewModel and republishes each value as
 * FtcData in ftcListWrap. initialize() must run before anything is delivered. finalize() removes
 * only the daily-list observer, so the acceptor registrations stay in place.
 */
package com.mivarex.my_ring.sleep

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.mivarex.my_ring.home.DailyViewModel
import com.mivarex.gswellness.hardware.composer.utils.GsonUtils
import com.mivarex.my_ring.util.post
import com.mivarex.my_ring.util.todayCalendar
import java.util.Calendar

object SleepMonitor : TripleExAcceptor {
    /**
     * Holds one acceptor: a later registerTripleExAcceptor replaces the earlier one, and while it
     * is null every transfer is dropped.
     */
    private var sleepDataTransferAcceptor: SleepDataTransferAcceptor? = null
    // 待续: ftcData需要注意换成常量类型(比如8)
    val ftcListWrap = MutableLiveData<FtcData>()

    /**
     * A null list posts null to ftcListWrap so observers can clear their chart; otherwise the
     * converted FtcData is posted through postValue, which may be called from any thread.
     */
    private val ftcListObserver = Observer<Pair<Pair<Number, Number>, List<Pair<Calendar, Array<Number?>?>>>?> {
        if (it != null) {
            val dailyList = transfer2Ftc(it)
            ftcListWrap.postValue(dailyList)
        } else {
            ftcListWrap.postValue(null)
        }
    }

    fun initialize() {
        SleepValueViewModel.get().registerTripleExAcceptor(this)
        SleepValueWithTagViewModel.get().dailyList.observeForever(ftcListObserver)
        DailyViewModel.get().registerTripleExAcceptor(this)
    }

    fun registerTripleExAcceptor(acceptor: SleepDataTransferAcceptor) {
        this.sleepDataTransferAcceptor = acceptor
    }

    /**
     * A null TripleEx is forwarded as a null transfer rather than ignored, so the acceptor always
     * hears about the request.
     */
    override fun onAcceptTripleEx(tripleEx: TripleEx?) {
        post {
            if (tripleEx != null) {
                val transfer = tripleEx2Transfer(tripleEx)
                sleepDataTransferAcceptor?.onAcceptTransfer(transfer)
            } else {
                sleepDataTransferAcceptor?.onAcceptTransfer(null)
            }
        }
    }

    override fun onAcceptHistoricalRecordEx(recordEx: HistoricalRecordEx?) {
        post {
            if (recordEx != null) {
                val transfer = recordEx2Transfer(recordEx)
                sleepDataTransferAcceptor?.onAcceptTransfer(transfer)
            } else {
                sleepDataTransferAcceptor?.onAcceptTransfer(null)
            }
        }
    }

    /**
     * Calendars become CalendarHR before Gson runs, so the JSON holds plain date fields; entry
     * order and null values are kept as they were.
     */
    private fun tripleEx2Transfer(tripleEx: TripleEx): QueryResultTransfer {
        val data = tripleEx.triple
        val dataSimple = SleepDataSimple()
        dataSimple.avgValue = data.first.first
        dataSimple.maxValue = data.first.second
        dataSimple.minValue = data.first.third
        dataSimple.selectedPos = data.second
        for (mutableTriple in data.third) {
            val date = mutableTriple.first
            dataSimple.list.add(Pair(date.toCalendarHR(), mutableTriple.second))
        }
        val json = GsonUtils.toJson(dataSimple)
        return QueryResultTransfer(tripleEx.timeType, tripleEx.dataType, json)
    }

    private fun recordEx2Transfer(tripleEx: HistoricalRecordEx): QueryResultTransfer {
        return QueryResultTransfer(tripleEx.timeType, tripleEx.dataType, tripleEx.resultJson)
    }

    /**
     * Example: max 80, min 40 and one entry for today holding [1, null, 3] give dailyList [[1.0,
     * null, 3.0]] and today [1.0, null, 3.0]. An entry with a null array adds null to dailyList
     * and nothing to today.
     */
    private fun transfer2Ftc(it: Pair<Pair<Number, Number>, List<Pair<Calendar, Array<Number?>?>>>?): FtcData {
        var maxValue: Double
        var minValue: Double
        var calendar = ArrayList<CalendarHR>()
        var dailyList = ArrayList<ArrayList<Double?>?>()
        var today = ArrayList<Double?>()
        var todayDate = todayCalendar()
        maxValue = it!!.first.first.toDouble()
        minValue = it!!.first.second.toDouble()
        it?.second?.forEach {
            calendar.add(it.first.toCalendarHR())
            if (it.second != null) {
                val dayList = ArrayList<Double?>()
                it.second?.forEach {
                    dayList.add(it?.toDouble())
                }
                dailyList.add(dayList)
            } else {
                dailyList.add(null)
            }

            // Only year and day-of-year are compared. If several entries fall on today, their
            // values are appended one after another.
            if (todayDate[Calendar.YEAR] == it.first[Calendar.YEAR]
                    && todayDate[Calendar.DAY_OF_YEAR] == it.first[Calendar.DAY_OF_YEAR] && it.second != null) {
                it.second?.forEach {
                    today.add(it?.toDouble())
                }
            }
        }
        return FtcData(maxValue, minValue, calendar, dailyList, today)
    }

    /**
     * Undoes only the observeForever done in initialize().
     */
    fun finalize() {
        SleepValueWithTagViewModel.get().dailyList.removeObserver(ftcListObserver)
    }
}
