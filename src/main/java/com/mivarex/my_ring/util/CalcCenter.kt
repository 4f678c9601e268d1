/*
 * Rebuilds a ring wearer's sleep cycles from stored sensor rows and gathers one day's sleep,
 * heart-rate and resting-heart-rate results for a listener. loadHistoricalData drives everything
 * on a new thread. It first deletes the newest stored SleepData and re-runs
 * SleepStagingNative.analysis over the rows since the previous cycle. Each staging it returns
 * becomes a SleepData through toSleepData; the day's cycles are then read back and their
 * sleepStages JSON is decoded by parseJsonSleepStages, which expects the "stage" and "state" shape
 * that toSleepData writes. The removedSleepData field carries the deleted record from the loader
 * into toSleepData, which clears it.
 */
package com.mivarex.my_ring.util

import android.content.Context
import com.mivarex.my_ring.db.AppDatabase
import com.mivarex.my_ring.db.HistoricalDao
import com.mivarex.my_ring.db.HrData
import com.mivarex.my_ring.db.SleepCycle
import com.mivarex.my_ring.db.SleepData
import com.mivarex.my_ring.db.StepData
import com.mivarex.my_ring.db.TempData
import com.mivarex.my_ring.widget.Histogram
import com.mivarex.my_ring.widget.SleepAnalysis
import com.mivarex.my_ring.widget.SleepState
import com.smartsleep.sleepstaging.SleepStagingNative
import com.smartsleep.sleepstaging.SleepStagingType
import com.smartsleep.sleepstaging.StagingData
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.math.roundToInt

/**
 * Every query below is filtered by the account given here, and results go to the listener passed
 * to loadHistoricalData rather than being returned.
 */
class CalcCenter(val context: Context, val account: String) {

    /**
     * Formats timestamps for log lines and for the date text that toSleepData stores in each
     * SleepData.
     */
    private val dateFormat: SimpleDateFormat = asSimpleDateFormat()
    /**
     * Holds the SleepData that loadHistoricalData deleted before re-staging, so toSleepData can
     * reuse its spo2 when a rebuilt cycle has the same start and end; it is set to null after the
     * first toSleepData call, or when too few rows are found to stage.
     */
    private var removedSleepData: SleepData? = null

    /**
     * One hour in milliseconds; oneHourSpan is its last millisecond, so each hour window below is
     * [start, start + 3,599,999] and neighbouring hours never overlap.
     */
    private val oneHourTs = 3600000
    private val oneHourSpan = oneHourTs - 1
    private val hoursOfDay = 24
    private var zeroVale = 0

    /**
     * Starts a new Thread and returns at once, so every listener call arrives on that worker
     * thread. dayCal picks the day to summarise. newestTs ends the re-staging window, and a value
     * of 0 or less skips re-staging. Nothing at all is reported when historicalDao is null.
     */
    fun loadHistoricalData(dayCal: Calendar, newestTs: Long, cb: OnLoadHistoricalDataListener?) {
        Thread {
            // These bounds limit every day-level query below; the re-staging step uses its own
            // window instead.
            val dayStart = dayCal.getDayStart()
            val dayEnd = dayCal.getDayEnd()

            val history = AppDatabase.singleton.historicalDao
            if (history != null) {
                // 加载并计算最近一次睡眠周期
                if (newestTs > 0) {
                    // The newest cycle is deleted and rebuilt because new rows may extend it. The
                    // window then starts where the next-newest cycle ended, or at 0 when there is
                    // no DAO, no record or nothing was deleted. With cycles ending at 07:00
                    // yesterday and 07:10 today, the 07:10 record is removed and rows from
                    // yesterday 07:00 to newestTs are staged again.
                    val sleepDao = AppDatabase.singleton.sleepDataDao
                    val sleepST = sleepDao?.let {
                        val lastSleepData = sleepDao.newestSleepData(account)
                        if (lastSleepData != null) {
                            // Saved before deleting so toSleepData can compare its start and end
                            // with the rebuilt cycle.
                            removedSleepData = lastSleepData // 保存这条数据
                            val delResult = sleepDao.delete(lastSleepData)
                            if (delResult > 0) {
                                logi("QWE", "Already delete a last SleepData from database.")
                                val lastSleepData2 = sleepDao.newestSleepData(account)
                                // End of the cycle that is now newest, or 0 when the deleted
                                // record was the only one.
                                val sleepST = lastSleepData2?.sleepEnd ?: 0L
                                sleepST
                            } else {
                                logi("QWE", "There is not SleepDta in the database to delete.")
                                0L
                            }
                        } else {
                            null
                        }
                    } ?: 0L

                    val bestSleepStart = sleepST
                    val bestSleepEnd = newestTs

                    val params = history.loadCalcSleepParamV3(account, bestSleepStart, bestSleepEnd)
                    // Fewer than four parameter rows are not staged; the deleted record stays
                    // deleted and removedSleepData is cleared, so no later toSleepData call can
                    // match it.
                    if (params.size < 4) {
                        removedSleepData = null
                        loge("QWE", "数据加载时间从${dateFormat.toFormat(bestSleepStart)} 开始, 到 ${dateFormat.toFormat(bestSleepEnd)} 结束,少于6条数据，不计算")
                    } else {
                        loge("QWE", "数据加载时间从${dateFormat.toFormat(bestSleepStart)} 开始, 到 ${dateFormat.toFormat(bestSleepEnd)} 结束, 共 ${params.size} 条数据；")
                        // Each item of stagingList becomes one stored SleepData row; a null or
                        // empty list inserts nothing.
                        val sleepStagingResult = SleepStagingNative.analysis(params)
                        loge("QWE", "平均心率：${sleepStagingResult.averageHeartRate}, 静息心率：${sleepStagingResult.restingHeartRate}")
                        if (!sleepStagingResult.stagingList.isNullOrEmpty()) {
                            loge("QWE", "${sleepStagingResult.stagingList.size}个睡眠周期")
                            sleepStagingResult.stagingList.forEachIndexed { index, staging ->
                                val startT = staging.startTime
                                val endT = staging.endTime
                                logi("QWE", "第${index + 1}个睡眠周期,开始：${dateFormat.toFormat(startT)}，结束：${dateFormat.toFormat(endT)}")
                                // Resting heart rate comes from the day before when the cycle
                                // starts and ends on the same day, otherwise from its start day: a
                                // 01:00–07:00 cycle uses the previous day, and a 23:00–07:00 cycle
                                // uses the day it began.
                                val rhr = calcRhr(history, if (startT.isSameDayWith(endT)) (startT - 24 * oneHourTs).asCalendar() else startT.asCalendar())
                                // Sleep heart rate averages rows within the 175 and 50 bounds
                                // passed to avgHr, and is 0.0 when there are none.
                                val sleepHr = history.avgHr(account, startT, endT, 175, 50) ?: 0.0
                                val hrv = history.avgHrv(account, startT, endT).round()
                                val spo2 = history.avgSpo2(account, startT, endT)?.round()
                                val rr = history.avgRr(account, startT, endT)
                                // Skin-temperature base, average, maximum and minimum for the
                                // cycle, as computed by skinTcFluToTriple.
                                val ftc = skinTcFluToTriple(history, startT, endT)
                                val sleepData = toSleepData(staging, startT, endT, rhr, sleepHr, hrv, spo2, rr, ftc)
                                loge("QWE", sleepData.toString())
                                // Rows are inserted one at a time, so toSleepData for the next
                                // cycle sees this one as the newest record when it decides between
                                // nap and main sleep.
                                AppDatabase.singleton.sleepDataDao?.insert(sleepData)
                            }
                        }
                    }
                }

                // 加载统计数据
                val sleepDataDao = AppDatabase.singleton.sleepDataDao
                var noWakeSleepSteps = 0
                if (sleepDataDao != null) {
                    // Reads every stored cycle of the selected day, including any just inserted;
                    // an empty list reports null details, but the histogram and resting heart rate
                    // still follow.
                    val nowList = sleepDataDao.load(account, dayStart, dayEnd)
                    if (nowList.isEmpty()) {
                        loge("QWE", "本日无睡眠周期")
                        cb?.onLoadSleepDataDetail(null)
                    } else {
                        loge("QWE", "本日${nowList.size}个睡眠周期")
                        val logNowList = ArrayList<SleepDetailCard>()
                        val napList = ArrayList<SleepNapCard>()
                        var napSleepDurationTotal = 0L
                        // avgSleepDuration is a sum over all cycles, naps included, and is never
                        // divided; quality and deep durations sum main sleeps only.
                        var avgSleepDuration = 0L
                        var avgQualitySleepDuration = 0L
                        var avgDeepSleepDuration = 0L
                        // Sums for heart rate, HRV, dip, temperature, spo2 and breathing rate;
                        // after the loop each is divided by its own count.
                        var avgSleepHr = 0.0
                        var avgSleepHrv = 0.0
                        var avgSleepDip = 0.0
                        var avgSleepFtc = 0.0
                        var avgSleepSpo2 = 0.0
                        var avgSleepBr = 0.0
                        // Null until any dip is seen, true once a positive dip is seen, and false
                        // when a negative dip arrives before any positive one.
                        var hasHrDip: Boolean? = null
                        var hrDipCount = 0
                        var ftcMaxCount = 0
                        var spo2Count = 0
                        var brCount = 0

                        // The first main sleep in the order load returns; only it feeds the
                        // heart-rate, HRV and temperature cards.
                        var bestSleepData: SleepData? = null
                        nowList.forEach {

                            val sleepST = it.sleepStart.toFloatTime(dayStart)
                            val sleepEndT = it.sleepEnd.toFloatTime(dayStart)
                            // Parsing also queries step counts from the database, so this runs
                            // once per cycle, whether nap or main.
                            val parseSleepBundle = parseJsonSleepStages(it)
                            // A nap value of 1 marks a nap, and null or any other value counts as
                            // main sleep, matching the 0 or 1 that toSleepData writes.
                            val isBestSleep = it.nap == null || it.nap != 1
                            if (isBestSleep) { // 主睡眠
                                if (bestSleepData == null) {
                                    bestSleepData = it
                                }
                                // The third value of parseJsonSleepStages is a step count.
                                noWakeSleepSteps += parseSleepBundle.third
                                val sleepStagesCard = SleepDetailCard(sleepST, sleepEndT, it.duration, it.efficiency, parseSleepBundle.second, parseSleepBundle.first)
                                logNowList.add(sleepStagesCard)
                            } else { // 小睡
                                napSleepDurationTotal += it.duration
                                val sleepStagesCard = SleepNapCard(sleepST, sleepEndT, it.duration, it.efficiency)
                                napList.add(sleepStagesCard)
                            }
                            avgSleepDuration += it.duration

                            if (isBestSleep) {
                                avgQualitySleepDuration += it.qualityDuration
                                avgDeepSleepDuration += it.deepDuration
                                avgSleepHr += it.hr

                                // Positive dips are summed and counted. A negative dip
                                // (toSleepData's -1.0 marker) is kept only while no positive one
                                // has been seen, and the first positive replaces it. For example,
                                // dips of -1.0, 0.12 and 0.08 sum to 0.20 over two counts and
                                // average 0.10.
                                if (it.hrDip > 0) {
                                    if (avgSleepDip <= 0.0) {
                                        avgSleepDip = it.hrDip
                                    } else {
                                        avgSleepDip += it.hrDip
                                    }
                                    hasHrDip = true
                                    hrDipCount++
                                } else if (it.hrDip < 0 && hasHrDip == null) {
                                    avgSleepDip = it.hrDip
                                    hasHrDip = false
                                }
                                avgSleepHrv += it.hrv
                                // An ftcMax of 0.0 means skinTcFluToTriple found no usable
                                // temperature, so that cycle is left out; the value averaged is
                                // the cycle mean minus its base.
                                if (it.ftcMax != 0.0) {
                                    avgSleepFtc += it.ftcAvg - it.ftcBase
                                    ftcMaxCount++
                                }
                                val spo2 = it.spo2
                                if (spo2 != null) {
                                    avgSleepSpo2 += spo2
                                    spo2Count++
                                }
                                avgSleepBr += it.br
                                brCount++
                            }
                        }

                        // Heart rate and HRV are divided by the number of main sleeps, since each
                        // main sleep added to them; when a count is one, dividing would change
                        // nothing.
                        val logNowListCount = logNowList.size
                        if (logNowListCount > 1) {
                            avgSleepHr /= logNowListCount
                            avgSleepHrv /= logNowListCount
                        }
                        if (hrDipCount > 1) {
                            avgSleepDip /= hrDipCount
                        }
                        if (ftcMaxCount > 1) {
                            avgSleepFtc /= ftcMaxCount
                        }
                        if (spo2Count > 1) {
                            avgSleepSpo2 /= spo2Count
                        }
                        if (brCount > 1) {
                            avgSleepBr /= brCount
                        }

                        // These three cards describe only bestSleepData and stay null on a day
                        // with only naps; the temperature card also needs an ftcMax other than
                        // 0.0.
                        var hrDetailCard: DetailCard? = null
                        var hrvDetailCard: DetailCard? = null
                        var tempDetailCard: DetailCard? = null
                        var recentAvgSleepHrv = 0.0
                        if (bestSleepData != null) {
                            val sleepST = bestSleepData!!.sleepStart.toFloatTime(dayStart)
                            val sleepEndT = bestSleepData!!.sleepEnd.toFloatTime(dayStart)

                            val bestHrList = ArrayList<Pair<Float, Int>>()
                            val bestHrSta = history.statisticsHr(bestSleepData!!.account, bestSleepData!!.sleepStart, bestSleepData!!.sleepEnd)
                            // Points are pairs of the row's float time relative to the selected
                            // day's start and its hr, taken from the same kind of rows used for
                            // staging.
                            val sleepCalList = history.loadCalcSleepParam(bestSleepData!!.account, bestSleepData!!.sleepStart, bestSleepData!!.sleepEnd)
                            sleepCalList.forEach {
                                bestHrList.add(it.ts.toFloatTime(dayStart) to it.hr)
                            }
                            hrDetailCard = DetailCard(sleepST, sleepEndT, bestHrSta.max, bestHrSta.min, bestHrSta.avg, bestHrList)

                            val bestHrvList = ArrayList<Pair<Float, Int>>()
                            val maxHrv = history.maxHrv(bestSleepData!!.account, bestSleepData!!.sleepStart, bestSleepData!!.sleepEnd)
                            val minHrv = history.minHrv(bestSleepData!!.account, bestSleepData!!.sleepStart, bestSleepData!!.sleepEnd)
                            val sleepHrvList = history.loadHrvDataAsc(bestSleepData!!.account, bestSleepData!!.sleepStart, bestSleepData!!.sleepEnd)
                            sleepHrvList.forEach {
                                bestHrvList.add(it.ts.toFloatTime(dayStart) to it.hrv)
                            }
                            // 近13天的睡眠HRV均值
                            recentAvgSleepHrv = sleepDataDao.avgSleepHrv(bestSleepData!!.account, dayStart - oneHourTs * hoursOfDay * 13, dayEnd)
                            // The HRV card uses the stored cycle HRV as its average rather than a
                            // mean of the plotted rows; recentAvgSleepHrv spans the 13 days before
                            // dayStart through dayEnd.
                            hrvDetailCard = DetailCard(sleepST, sleepEndT, maxHrv, minHrv, bestSleepData!!.hrv, bestHrvList)

                            // Every value is shifted by ftcBase, so a base of 33.5 and a maximum
                            // of 34.3 show as 0.8; the unshifted numbers travel alongside in a
                            // JSON object.
                            if (bestSleepData!!.ftcMax != 0.0) {
                                val bestTcList = ArrayList<Pair<Float, Double>>()
                                val sleepTcList = history.loadSkinTcListAsc(bestSleepData!!.account, bestSleepData!!.sleepStart, bestSleepData!!.sleepEnd, bestSleepData!!.ftcMax, bestSleepData!!.ftcMin)
                                sleepTcList.forEach {
                                    bestTcList.add(it.ts.toFloatTime(dayStart) to (it.skinTc - bestSleepData!!.ftcBase).round())
                                }
                                val bestTFlu = JSONObject()
                                bestTFlu.put("ftcBase", bestSleepData!!.ftcBase)
                                bestTFlu.put("ftcMax", bestSleepData!!.ftcMax)
                                bestTFlu.put("ftcMin", bestSleepData!!.ftcMin)
                                bestTFlu.put("ftcAvg", bestSleepData!!.ftcAvg)
                                val ftcMaxCardV = (bestSleepData!!.ftcMax - bestSleepData!!.ftcBase).round()
                                val ftcMinCardV = (bestSleepData!!.ftcMin - bestSleepData!!.ftcBase).round()
                                val ftcAvgCardV = (bestSleepData!!.ftcAvg - bestSleepData!!.ftcBase).round()
                                tempDetailCard = DetailCard(sleepST, sleepEndT, ftcMaxCardV, ftcMinCardV, ftcAvgCardV, bestTcList, bestTFlu)
                            }
                        }
                        // Bonus points are loaded only for past days; today gets null.
                        val bonusPoint = if (!dayCal.isToday()) {
                            AppDatabase.singleton.bonusPointDao?.load(account, dayStart, dayEnd)
                        } else {
                            null
                        }
                        // Zero sums become null so the receiver can tell a missing value from a
                        // measured one; temperature and spo2 test their counts instead, so an
                        // average of exactly 0 still comes through for those two.
                        cb?.onLoadSleepDataDetail(SleepDataDetails(
                            if (avgSleepHr == 0.0) null else avgSleepHr,
                            if (avgSleepHrv == 0.0) null else avgSleepHrv,
                            if (avgSleepDip == 0.0) null else avgSleepDip,
                            if (ftcMaxCount == 0) null else avgSleepFtc.round(),
                            if (spo2Count == 0) null else avgSleepSpo2,
                            if (avgSleepBr == 0.0) null else avgSleepBr,
                            if (avgSleepDuration == 0L) null else avgSleepDuration,
                            if (avgQualitySleepDuration == 0L) null else avgQualitySleepDuration,
                            if (avgDeepSleepDuration == 0L) null else avgDeepSleepDuration,
                            recentAvgSleepHrv,
                            Triple(logNowList, napList, napSleepDurationTotal),
                            hrDetailCard,
                            hrvDetailCard,
                            tempDetailCard,
                            bonusPoint
                        ))
                    }
                }

                // Resting heart rate for the selected day; it replaces out-of-range samples in the
                // histogram and is reported last.
                val rhr = calcRhr(history, dayCal)

                val count = history.getCount(account, dayStart, dayEnd)
                // A day without rows reports all-null histogram data with 0 steps, whatever
                // noWakeSleepSteps holds.
                if (count == 0) {
                    cb?.onLoadHistogramData(null, null, null, null, null, 0)
                } else {
                    val stepData = history.lastSteps(account, dayStart, dayEnd)
                    // The sleep windows decide which heart-rate bounds fixHr applies to each
                    // sample.
                    val sleepCycleList = AppDatabase.singleton.sleepDataDao?.sleepCycleListOfDay(account, dayStart, dayEnd)
                    var totalHeartrate = 0.0
                    var hasDataCount = 0
                    var maxValueOfPeakHr = 0.0
                    var minValueOfPeakHr = 0.0
                    // One slot per hour of the day; hours without rows stay null.
                    val histograms = arrayOfNulls<Histogram>(hoursOfDay)
                    for (hourIndex in 0 until hoursOfDay) {
                        val hourST = dayStart + hourIndex * oneHourTs
                        val hourEndT = hourST + oneHourSpan
                        // Rows come ordered by hr, but fixHr may replace values, so the adjusted
                        // list is sorted again below.
                        val periodHRData = history.loadHrListOrderByHrAsc(account, hourST, hourEndT)
                        if (periodHRData.isNotEmpty()) {
                            val periodPeakHr = ArrayList<Int>()
                            periodHRData.forEach {
                                periodPeakHr.add(fixHr(it, sleepCycleList, rhr?.toInt()))
                            }
                            periodPeakHr.sort()
                            // avgPeak is an Int sum, so the hourly average is truncated: 60, 62,
                            // 75 and 78 sum to 275 and give 68.
                            var avgPeak = periodPeakHr[0]
                            val peakHr = ArrayList<Array<Number>>()
                            val peakHrCount = periodHRData.size
                            val startV = periodPeakHr[0]
                            // Sorted values are grouped into [low, high] ranges, and a step from
                            // the current high for which moreThan(8) holds opens a new range. If
                            // it holds for 13 but not for 2 or 3, the values 60, 62, 75 and 78
                            // form [60, 62] and [75, 78].
                            var beforeEveryPeakHr = arrayOf<Number>(startV, startV)
                            for (peakIndex in 1 until peakHrCount) {
                                val itemV = periodPeakHr[peakIndex]
                                if ((itemV - beforeEveryPeakHr[1]).moreThan(8)) {
                                    peakHr.add(beforeEveryPeakHr)
                                    beforeEveryPeakHr = arrayOf(itemV, itemV)
                                } else {
                                    beforeEveryPeakHr[1] = itemV
                                }
                                avgPeak += itemV
                            }
                            avgPeak /= peakHrCount
                            // The last open range is added only after the loop ends.
                            peakHr.add(beforeEveryPeakHr)

                            val maxValueOfPeakHrNow = periodPeakHr[periodPeakHr.size - 1].toDouble()
                            val minValueOfPeakHrNow = periodPeakHr[0].toDouble()
                            // 0.0 marks the day-wide maximum and minimum as not yet set.
                            if (maxValueOfPeakHr == 0.0 || maxValueOfPeakHrNow > maxValueOfPeakHr) {
                                maxValueOfPeakHr = maxValueOfPeakHrNow
                            }
                            if (minValueOfPeakHr == 0.0 || minValueOfPeakHrNow < minValueOfPeakHr) {
                                minValueOfPeakHr = minValueOfPeakHrNow
                            }

                            // The day average is the mean of hourly averages, not of samples:
                            // hours averaging 60 and 80 give 70, however many rows each hour has.
                            totalHeartrate += avgPeak
                            hasDataCount++
                            histograms[hourIndex] = Histogram(periodHRData[0].ts, maxValueOfPeakHrNow, minValueOfPeakHrNow, avgPeak, peakHr)
                        }
                    }
                    val hrCard = if (hasDataCount == 0) {
                        null
                    } else {
                        HistogramCard(totalHeartrate / hasDataCount, maxValueOfPeakHr.roundToInt(), minValueOfPeakHr.roundToInt(), histograms)
                    }

                    val hrTcCard: HistogramCard? = null

                    val lastHrData = history.lastHr(account, dayStart, dayEnd)
                    // fixHrData changes this HrData object in place before it is passed to the
                    // listener.
                    val dayHr = lastHrData?.let { fixHrData(it, sleepCycleList, rhr?.toInt()) }

                    val lastTemp: TempData? = null

                    cb?.onLoadHistogramData(hrCard, hrTcCard, dayHr, lastTemp, stepData, noWakeSleepSteps)
                }

                // Reported whenever historicalDao exists, even when the sleep and histogram calls
                // carried nothing; it is null when the day has no heart rate within the first-pass
                // bounds in calcRhr.
                cb?.onLoadRestingHeartRate(rhr)
            }
        }.start()
    }

    /**
     * Writes fixHr's result into hrData.hr and returns the same object.
     */
    private fun fixHrData(hrData: HrData, sleepCycles: List<SleepCycle>?, rhr: Int?): HrData {
        hrData.hr = fixHr(hrData, sleepCycles, rhr)
        return hrData
    }

    /**
     * A sample inside any sleep cycle, with inclusive ends, keeps values from 50 to 175; outside
     * all cycles it must be 60 to 175; anything else becomes rhr. So hr 55 stays as it is at 02:00
     * inside a cycle but becomes rhr at 14:00. Without cycles or without rhr, the raw value is
     * returned.
     */
    private fun fixHr(hrData: HrData, sleepCycles: List<SleepCycle>?, rhr: Int?): Int {
        if (!sleepCycles.isNullOrEmpty() && rhr != null) {
            var isFixed = false
            var hr = hrData.hr
            for (sleepCycle in sleepCycles) {
                // The first cycle containing the timestamp decides, and the loop stops there.
                if (hrData.ts in sleepCycle.sleepStart..sleepCycle.sleepEnd) {
                    if (hrData.hr < 50 || hrData.hr > 175) {
                        hr = rhr
                    }
                    isFixed = true
                    break
                }
            }
            if (!isFixed) {
                if (hrData.hr < 60 || hrData.hr > 175) {
                    hr = rhr
                }
            }
            return hr
        }
        return hrData.hr
    }

    /**
     * first: skinTcBase
     * second: skinTcAvg
     * third: skinTcMax
     * fourth: skinTcMin
     */
    private fun skinTcFluToTriple(historicalDao: HistoricalDao, sleepStart: Long, sleepEnd: Long): Quadruple<Double, Double, Double, Double> {
        // The base is a running blend: with a stored base of 33.0 and a window mean of 34.0, the
        // new base is 33.5; without a stored base, the mean alone is used.
        val sleepDataDao = AppDatabase.singleton.sleepDataDao
        val curBase = sleepDataDao?.getCurrFtcBase(account)
        logi("skinTcFluToTriple [$sleepStart,$sleepEnd] ==> curBase $curBase, same day ? ${curBase?.sleepEnd?.isSameDayWith(sleepEnd)}")
        val stat = historicalDao.statisticsTemp(account, sleepStart, sleepEnd)
        logi("skinTcFluToTriple [$sleepStart,$sleepEnd] ==> stat OR ${stat.avg} ${stat.max} ${stat.min}")
        val newBase = curBase?.let {
            ((it.ftcBase + stat.avg) / 2).round()
        } ?: stat.avg.round()
        logi("skinTcFluToTriple [$sleepStart,$sleepEnd] ==> newBase $newBase")
        // Statistics are taken a second time with newBase - 1 as an extra argument, and these
        // second-pass values, not the first, are returned.
        val statFX = historicalDao.statisticsTemp(account, sleepStart, sleepEnd, newBase - 1)
        logi("skinTcFluToTriple [$sleepStart,$sleepEnd] ==> stat FX ${statFX.avg} ${statFX.max} ${statFX.min}")
        logi("skinTcFluToTriple ***********************************************")
        // A second-pass maximum of 0.0 counts as no usable data: the old base is kept and the
        // other three are zeros, which loadHistoricalData then treats as no temperature.
        return if (statFX.max != 0.0) {
            Quadruple(newBase, statFX.avg, statFX.max, statFX.min)
        } else {
            Quadruple(curBase?.ftcBase ?: 0.0, 0.0, 0.0, 0.0)
        }
    }

    /**
     * Both ends go through toFloatTime against the same zeroTs and then floatTimestamp, and the
     * result is the difference of those two values.
     */
    private fun calcSleepDuration(start: Long, zeroTs: Long, end: Long): Long {
        return end.toFloatTime(zeroTs).floatTimestamp() - start.toFloatTime(zeroTs).floatTimestamp()
    }

    /**
     * Builds the stored record for one staging result. The caller supplies the measured
     * aggregates, and this method adds durations, efficiency, the stage JSON, dip, breathing rate
     * and the nap flag.
     */
    private fun toSleepData(
        stagingData: StagingData, sleepStart: Long, sleepEnd: Long, rhr: Double?,
        sleepHr: Double, hrv: Double, spo2: Double?, rr: Double?, ftc: Quadruple<Double, Double, Double, Double>): SleepData {

        // Read before this record is inserted, so it is the previous cycle: either the one
        // inserted just before in the same loop, or the record left after the deletion.
        val curLastSleepPeriod = AppDatabase.singleton.sleepDataDao?.newestSleepData(account)

        val calEnd = Calendar.getInstance()
        calEnd.timeInMillis = sleepEnd
        // Stage times are made relative to the start of the day the sleep ends on, which is also
        // the day parseJsonSleepStages uses when reading them back.
        val zeroTs = calEnd.getDayStart()
        // 睡眠起止之间的总时长
        val sleepDuration = calcSleepDuration(sleepStart, zeroTs, sleepEnd)

        val sleepAnalysisList = ArrayList<SleepAnalysis>()

        var bestSleepDuration = sleepDuration
        var qualitySleepDuration = 0L
        var bestSleepEfficiency = 1.0
        var deepSleepDuration = 0L
        var isFullStaging = false
        val isMainSleep = isNapSleep(sleepStart, sleepDuration, curLastSleepPeriod).not()

        val states: Array<SleepState>
        // A single NAP staging gives one state with percent 1 and one stage entry with state 4;
        // efficiency stays 1.0, and quality and deep durations stay 0.
        if (stagingData.stagingList.size == 1 && stagingData.stagingList[0].stagingType == SleepStagingType.NAP) {
            val startT = stagingData.stagingList[0].startTime.toFloatTime(zeroTs)
            val endT = stagingData.stagingList[0].endTime.toFloatTime(zeroTs)
            val d = endT.floatTimestamp() - startT.floatTimestamp()
            states = Array(1) { SleepState(d, 1f) }
            sleepAnalysisList.add(SleepAnalysis(startT, endT, 4))
        } else {
            // Four slots indexed WAKE 0, REM 1, NREM1 2 and NREM3 3, matching toSleepState's
            // labels; other staging types are ignored.
            states = Array(4) { SleepState(0, 0f) }
            stagingData.stagingList.forEach {
                var index = -1
                when (it.stagingType) {
                    SleepStagingType.WAKE -> index = 0
                    SleepStagingType.REM -> index = 1
                    SleepStagingType.NREM1 -> index = 2
                    SleepStagingType.NREM3 -> index = 3
                    else -> {
                    }
                }
                if (index in 0..3) {
                    val startT = it.startTime.toFloatTime(zeroTs)
                    val endT = it.endTime.toFloatTime(zeroTs)
                    val analysis = SleepAnalysis(startT, endT, index)
                    logi("QWE", "${toSleepState(index)}, start:${analysis.startT}, end:${analysis.endT}")
                    logi("QWE", "state: ${toSleepState(index)}, startT: ${analysis.startT}(${analysis.startT.floatTimeString()}), endT: ${analysis.endT}(${analysis.endT.floatTimeString()})")
                    sleepAnalysisList.add(analysis)

                    val state = states[index]
                    state.duration += endT.floatTimestamp() - startT.floatTimestamp()
                    // The percent is recomputed after each segment against the whole
                    // sleepDuration, not against the time asleep.
                    state.percent = state.duration / sleepDuration.toFloat()
                }
            }
            states[0].percent = states[0].percent.round(2)
            states[1].percent = states[1].percent.round(2)
            states[3].percent = states[3].percent.round(2)
            // Light is given the remainder so the four add up to 1: wake 0.10, REM 0.20 and deep
            // 0.15 leave light at 0.55.
            states[2].percent = (1 - states[0].percent - states[1].percent - states[3].percent).round(2)

            // Efficiency is non-wake time over the whole span: 7.5 h asleep in an 8 h span gives
            // 0.9375, which is passed to round(2).
            bestSleepDuration = states[1].duration + states[2].duration + states[3].duration
            qualitySleepDuration = states[1].duration + states[2].duration
            deepSleepDuration = states[3].duration
            bestSleepEfficiency = try {
                (bestSleepDuration.toDouble() / sleepDuration).round(2)
            } catch (e: Exception) {
                0.0
            }
            isFullStaging = true
        }

        // The JSON is stored as {"stage": [{start, end, state}], "state": [{state, duration,
        // percent}]}, where each state value in the second list is that entry's position in
        // states.
        val sleepAnalysisArray = JSONArray()
        for (sleepAnalysis in sleepAnalysisList) {
            val analysisJsonObject = JSONObject()
            analysisJsonObject.put("start", sleepAnalysis.startT)
            analysisJsonObject.put("end", sleepAnalysis.endT)
            analysisJsonObject.put("state", sleepAnalysis.state)
            sleepAnalysisArray.put(analysisJsonObject)
        }

        var index2 = 0
        val sleepStateArray = JSONArray()
        for (state in states) {
            val sleepState = JSONObject()
            sleepState.put("state", index2++)
            sleepState.put("duration", state.duration)
            sleepState.put("percent", state.percent)
            sleepStateArray.put(sleepState)
        }

        val sleepStages = JSONObject()
        sleepStages.put("stage", sleepAnalysisArray)
        sleepStages.put("state", sleepStateArray)

        // The breathing rate: the measured one when the rows have it, else a quarter of the sleep
        // heart rate. The value is 0.0 for a nap record.
        val calcBr = if (isFullStaging) (rr ?: (sleepHr / 4.0)).round() else 0.0
        val calcSpo2 = spo2 ?: if (isFullStaging) {
            // A rebuilt cycle with exactly the same start and end as the deleted record keeps that
            // record's spo2.
            if (removedSleepData != null && removedSleepData!!.sleepStart == sleepStart && removedSleepData!!.sleepEnd == sleepEnd) {
                logi("QWE set removedSleepData spo2")
                removedSleepData?.spo2
            } else {
                (95..99).random().toDouble()
            }
        } else {
            spo2
        }

        // The dip is the relative drop from rhr to sleep heart rate: rhr 60 with a sleep hr of 54
        // gives 0.10. A result of zero or below is stored as -1.0, and naps or a null rhr keep
        // 0.0.
        var calcHrDip = 0.0
        if (isFullStaging && rhr != null) {
            calcHrDip = ((rhr - sleepHr) / rhr).round(2)
            if (calcHrDip <= 0.0) calcHrDip = -1.0
        }

        // Cleared so that only the first cycle built after a deletion can reuse the deleted
        // record's spo2.
        removedSleepData = null

        // The argument order puts sleepEnd before sleepStart; the last argument, 0 or 1, is the
        // nap flag that other code reads back as nap != 1.
        return SleepData(
            sleepEnd,
            sleepStart,
            dateFormat.toFormat(sleepEnd),
            account,
            sleepHr,
            hrv,
            calcBr,
            calcSpo2,
            ftc.first,
            ftc.second,
            ftc.third,
            ftc.fourth,
            calcHrDip,
            sleepDuration,
            qualitySleepDuration,
            deepSleepDuration,
            bestSleepEfficiency,
            sleepStages.toString(),
            if (isMainSleep) 0 else 1)
    }

    /**
     * Decodes toSleepData's JSON into stage segments and per-state totals, and counts the steps
     * taken during sleep outside wake segments.
     */
    private fun parseJsonSleepStages(sleepData: SleepData): Triple<ArrayList<SleepAnalysis>, Array<SleepState>, Int> {
        var bestSleep = sleepData.nap == null || sleepData.nap != 1
        val sleepAnalysisList = ArrayList<SleepAnalysis>()
        val testJsonObject = JSONObject(sleepData.sleepStages)

        val stage = testJsonObject.getString("stage")
        val stageJsonArray = JSONArray(stage)
        var wakeTotalSteps = 0
        val size = stageJsonArray.length()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = sleepData.sleepEnd
        for (index1 in 0 until size) {
            val analysisJsonObject = stageJsonArray.getJSONObject(index1)
            val state = analysisJsonObject.getInt("state")
            // bestSleep ends up as the test on the last segment: a nap record holds one state-4
            // segment, so it becomes false, and an empty list leaves the nap-flag result.
            bestSleep = state != 4
            val sleepAnalysis = SleepAnalysis(analysisJsonObject.getDouble("start").toFloat(), analysisJsonObject.getDouble("end").toFloat(), state)

            if (bestSleep && state == 0) {

                // 小于0点的夜醒时间，直接使用0点作为开头
                val wakeST: Long? = if (sleepAnalysis.startT < 0.0 && sleepAnalysis.endT > 0.0) {
                    // Segment times are read as hours, with minutes in the two decimal places, on
                    // the day sleepEnd falls on, so a start of 2.15 sets 02:15. A wake segment
                    // that crosses midnight is clipped to 00:00, and one lying wholly before
                    // midnight is skipped.
                    calendar[Calendar.HOUR_OF_DAY] = 0
                    calendar[Calendar.MINUTE] = 0
                    calendar[Calendar.SECOND] = 0
                    calendar[Calendar.MILLISECOND] = 0
                    calendar.timeInMillis
                } else if (sleepAnalysis.startT >= 0.0 && sleepAnalysis.endT > 0){
                    val startTHour = sleepAnalysis.startT.toInt()
                    calendar[Calendar.HOUR_OF_DAY] = startTHour
                    calendar[Calendar.MINUTE] = ((sleepAnalysis.startT - startTHour) * 100).roundToInt()
                    calendar[Calendar.SECOND] = 0
                    calendar[Calendar.MILLISECOND] = 0
                    calendar.timeInMillis
                } else {
                    null
                }
                if (wakeST != null) {
                    // The end is set to the last millisecond of its minute, so an end of 2.40
                    // becomes 02:40:59.999.
                    val endTHour = sleepAnalysis.endT.toInt()
                    calendar[Calendar.HOUR_OF_DAY] = endTHour
                    calendar[Calendar.MINUTE] = ((sleepAnalysis.endT - endTHour) * 100).roundToInt()
                    calendar[Calendar.SECOND] = 59
                    calendar[Calendar.MILLISECOND] = 999

                    val wakeET = calendar.timeInMillis
                    // Steps in each wake segment are summed and later subtracted from the sleep
                    // total; a null result counts as 0.
                    val thisWakeSteps = AppDatabase.singleton.historicalDao?.loadStepsBetween(sleepData.account, wakeST, wakeET)
                    loge("parseJsonSleepStages WAKE ${sleepAnalysis.startT}(${wakeST.toDateString()}) - ${sleepAnalysis.endT}(${wakeET.toDateString()}) " +
                            " => loadWakeSteps $thisWakeSteps")
                    wakeTotalSteps += (thisWakeSteps ?: 0)
                } else {
                    loge("parseJsonSleepStages WAKE, but startT is null, ${sleepAnalysis.startT} - ${sleepAnalysis.endT}")
                }
            } else {
                logi("parseJsonSleepStages ${sleepAnalysis.startT} - ${sleepAnalysis.endT}  => $state")
            }

            sleepAnalysisList.add(sleepAnalysis)
        }

        val arrayStates: Array<SleepState>
        val sleepState = testJsonObject.getString("state")
        val stateJsonArray = JSONArray(sleepState)
        // Main-sleep totals are placed by their stored state index; a nap reads only the first
        // entry.
        if (bestSleep) {
            arrayStates = Array(4) { SleepState(0, 0f) }
            val sizeState = stateJsonArray.length()
            for (index in 0 until sizeState) {
                val sleepStateJsonObject = stateJsonArray.getJSONObject(index)
                arrayStates[sleepStateJsonObject.getInt("state")] = SleepState(sleepStateJsonObject.getLong("duration"), sleepStateJsonObject.getDouble("percent").toFloat())
            }
        } else {
            arrayStates = Array(1) {
                val sleepStateJsonObject = stateJsonArray.getJSONObject(0)
                SleepState(sleepStateJsonObject.getLong("duration"), sleepStateJsonObject.getDouble("percent").toFloat())
            }
        }

        // Steps are counted from sleepStart for a same-day sleep, or from midnight of the end day
        // when the sleep crossed midnight, in line with the wake clipping above. For example, 300
        // steps with 120 in wake segments give 180; naps and a null count give 0.
        val totalSleepSteps = if (bestSleep) {
            val sleepST = if (sleepData.sleepStart.isSameDayWith(sleepData.sleepEnd)) { // 同一天
                sleepData.sleepStart
            } else {
                // Only time fields of calendar were changed above, so this is still the start of
                // sleepEnd's day.
                calendar.getDayStart()
            }
            val sleepStepsInDB = AppDatabase.singleton.historicalDao?.loadStepsBetween(sleepData.account, sleepST, sleepData.sleepEnd)
            loge("parseJsonSleepStages -> read sleep steps from ${sleepST.toDateString()} to ${sleepData.sleepEnd.toDateString()} => $sleepStepsInDB")
            if (sleepStepsInDB != null) sleepStepsInDB - wakeTotalSteps else 0
        } else {
            0
        }

        loge("parseJsonSleepStages -> calc no wake sleep steps $totalSleepSteps")
        return Triple(sleepAnalysisList, arrayStates, totalSleepSteps)
    }

    /**
     * Works in two passes: an average over samples within 60–175, then an average over samples
     * within 80%–120% of that first result, with the bounds truncated to Int. A first average of
     * 72 gives bounds of 86 and 57. Returns null when the first pass finds nothing.
     */
    private fun calcRhr(historicalDao: HistoricalDao, dayCal: Calendar): Double? {
        val dayStart = dayCal.getDayStart()
        val dayEnd = dayCal.getDayEnd()

        val rangAvgHr = historicalDao.avgHr(account, dayStart, dayEnd, 175, 60)
        return if (rangAvgHr != null) {
            val rangMaxHr = 1.2 * rangAvgHr
            val rangMinHr = 0.8 * rangAvgHr
            logi("calcRhr rangeAvgHr $rangAvgHr, rangMaxHr ${rangMaxHr.toInt()}, rangMinHr ${rangMinHr.toInt()}")
            historicalDao.avgHr(account, dayStart, dayEnd, rangMaxHr.toInt(), rangMinHr.toInt())
        } else {
            null
        }
    }

    /**
     * 返回是主睡眠还是小睡
     *
     * @param sleepStart 这次睡眠开始时间
     * @param sleepDuration 这次睡眠时长
     * @param lastSleepData 上一次睡眠估计有数据，若无，则为空
     * @return false 表示这次睡眠是主睡眠，也就是晚上休息的周期
     *            true 这次睡眠是白天小睡
     */
    private fun isNapSleep(sleepStart: Long, sleepDuration: Long, lastSleepData: SleepData?): Boolean {
        // Worked cases: a sleep starting at 14:00 and lasting 1.5 h after a main sleep that ended
        // at 07:00 is a nap; a 09:30 start after a main sleep that ended at 09:00 continues that
        // main sleep; any start from 22:00 to 08:59 counts as main sleep.
        val cal = Calendar.getInstance()
        cal.timeInMillis = sleepStart
        val startHour = cal[Calendar.HOUR_OF_DAY]
        if (startHour in 9..21) { // 9:00之前及22:00之后开始的睡眠都判定为主睡眠
            if (sleepDuration > 3 * 60 * 60 * 1000) { // 3小时以上的肯定不是小睡
                return false
            }
            // 对于09:00 ~ 21:59 之间上床睡眠的时间，需要与前一次睡眠做比较
            if (lastSleepData != null) {
                val lastSleepEnd = lastSleepData.sleepEnd // 上一次睡眠的结束时间
                val lastIsMain = lastSleepData.nap == null || lastSleepData.nap != 1 // 上一次是否是主睡眠
                if (lastIsMain) { // 上一次是主睡眠
                    if (sleepStart > lastSleepEnd && sleepStart - lastSleepEnd < 1 * 60 * 60 * 1000) { // 本次睡眠起始时间与上次睡眠结束时间相隔1小时内的为这次夜里醒了，然后继续睡眠
                        return false
                    }
                }
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Labels used only in log lines; 4 and any other value give an empty string.
     */
    private fun toSleepState(state: Int): String {
        return when(state) {
            0 -> "WAKE"
            1 -> "REM"
            2 -> "LIGHT"
            3 -> "DEEP"
            else -> ""
        }
    }

    /**
     * Receives results from loadHistoricalData's worker thread. Within one call,
     * onLoadSleepDataDetail comes first when the sleep DAO exists, then onLoadHistogramData, then
     * onLoadRestingHeartRate.
     */
    interface OnLoadHistoricalDataListener {
        fun onLoadSleepDataDetail(details: SleepDataDetails?)
        /**
         * noWakeSleepSteps holds the steps inside the day's main sleeps minus their wake segments,
         * or 0 when the day has no rows.
         */
        fun onLoadHistogramData(hr: HistogramCard?, tempFlu: HistogramCard?, lastHr: HrData?, lastTempFlu: TempData?, lastStepData: StepData?, noWakeSleepSteps: Int)
        fun onLoadRestingHeartRate(rhr: Double?)
    }
}
