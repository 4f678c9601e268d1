/*
 * Holds the ring app's shared screen state in one instance and keeps it up to date with data from
 * the ring. A sync begins in the ring SDK. The listener registered at construction counts and
 * collects historical records and passes them to DealHistoricalDataThread. On that thread's result
 * it calls loadHistorical, calls clearHistoricalData and may check for a firmware upgrade.
 * loadHistorical asks CalcCenter for the selected day, turns its callbacks into LiveData cards and
 * composite scores, and then calls uploadData, which throttles uploads and forwards stored rows
 * over RingPluginDeposit.channel. refreshStatusCard re-scores the cards in place when goals in
 * AccountSp change, and getCurrStepCount refreshes today's steps while the ring is in state 2.
 */
package com.mivarex.my_ring

import androidx.lifecycle.MutableLiveData
import com.mivarex.my_ring.db.AppDatabase
import com.mivarex.my_ring.db.HrData
import com.mivarex.my_ring.db.StepData
import com.mivarex.my_ring.db.TempData
import com.mivarex.my_ring.util.AccountSp
import com.mivarex.my_ring.util.CalcCenter
import com.mivarex.my_ring.util.DealHistoricalDataThread
import com.mivarex.my_ring.util.DetailCard
import com.mivarex.my_ring.util.HistogramCard
import com.mivarex.my_ring.util.NapBonusCard
import com.mivarex.my_ring.util.Score
import com.mivarex.my_ring.util.SleepDataDetails
import com.mivarex.my_ring.util.SleepDetailCard
import com.mivarex.my_ring.util.SleepNapCard
import com.mivarex.my_ring.util.StatusCard
import com.mivarex.my_ring.util.asSimpleDateFormat
import com.mivarex.my_ring.util.calPercent
import com.mivarex.my_ring.util.compositeScore
import com.mivarex.my_ring.util.deepSleepScore
import com.mivarex.my_ring.util.getDayEnd
import com.mivarex.my_ring.util.getDayStart
import com.mivarex.my_ring.util.getDayStartCal
import com.mivarex.my_ring.util.hrDipScore
import com.mivarex.my_ring.util.hrvScore
import com.mivarex.my_ring.util.isToday
import com.mivarex.my_ring.util.launchSilent
import com.mivarex.my_ring.util.loge
import com.mivarex.my_ring.util.logi
import com.mivarex.my_ring.util.post
import com.mivarex.my_ring.util.postDelay
import com.mivarex.my_ring.util.qualitySleepScore
import com.mivarex.my_ring.util.sleepScore
import com.mivarex.my_ring.util.temperatureFluctuationScore
import com.mivarex.my_ring.util.toBrStatus
import com.mivarex.my_ring.util.toFormat
import com.mivarex.my_ring.util.toSpo2Status
import com.mivarex.my_ring.util.todayCalendar

import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt
import kotlin.math.roundToLong

import lib.linktop.carering.api.CareRingManager
import lib.linktop.carering.api.HistoricalData
import lib.linktop.carering.api.OnHistoricalDataListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * Callers reach the shared instance through get(). Each constructed instance registers its own
 * historical-data listener in init.
 */
class MainViewModel {

    private val tag = "MainViewModel"
    /**
     * sourceBy is captured once, when the singleton is created. calcCenter and account follow the
     * signed-in account, which saveUserProfile may change later.
     */
    private var mCalcCenter = CalcCenter(RingMediator.context, RingMediator.getSignInAccount())
    /**
     * The CalcCenter is rebuilt lazily. When the signed-in account no longer equals the one the
     * cached CalcCenter was made for, a new one is created for the current account, so
     * loadHistorical queries the account that is signed in at call time.
     */
    private val calcCenter: CalcCenter
        get() {
            if (mCalcCenter.account != account) mCalcCenter = CalcCenter(RingMediator.context, account)
            return mCalcCenter
        }
    /**
     * One formatter instance is passed to every DealHistoricalDataThread, so those worker threads
     * share it with this object.
     */
    private val sdf = asSimpleDateFormat()
    private var sourceBy: String = AccountSp.singleton.bondBleDeviceString
    private val account get() = AccountSp.singleton.signInAccount

    /**
     * Set to true only when onNumberOfHistoricalData reports records. It is lowered after the
     * ring's records are cleared on completion, or directly on timeout. When the ring reports zero
     * records it is never raised here.
     */
    var isSynchronizingHistoricalData = false
    /**
     * Holds the record count from the latest onNumberOfHistoricalData. It is the divisor for
     * progress, and after processing it decides whether the ring's records must still be cleared
     * when nothing new came back.
     */
    private var mTotalNumber = 0
    /**
     * Steps counted during sleep for the loaded day, set by onLoadHistogramData. It stays null
     * until the first load, and while it is null getCurrStepCount posts nothing.
     */
    private var mNoWakeSleepSteps: Int? = null

    companion object {
        /**
         * Created on first access under a lock, so concurrent first calls to get() build a single
         * instance.
         */
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            MainViewModel()
        }

        fun get(): MainViewModel {
            return instance
        }
    }

    private val onHistoricalDataListener: OnHistoricalDataListener =
        object : OnHistoricalDataListener {

            // Records collected for the current sync. Each onHistoricalData call adds one, and the
            // list is emptied inside the processing callback of the completed or timeout path.
            val list = ArrayList<HistoricalData>()

            override fun onHistoricalData(
                index: Int,
                historicalData: HistoricalData,
                data: ByteArray
            ) {
                logi(tag, "onHistoricalData index $index, HistoricalData $historicalData")
                // Gives the percentage of the announced total, for example index 50 of 200 records
                // gives 25. It depends on onNumberOfHistoricalData having set mTotalNumber first.
                progress.postValue(((index * 100F) / mTotalNumber).toInt())
                list.add(historicalData)
            }

            override fun onHistoricalDataCompleted() {
                loge(tag, "onHistoricalDataCompleted")
                // false marks a normal completion; the timeout path passes true. A callback value
                // above zero is treated as the newest timestamp, both for loadHistorical and for
                // lastLoadHistoricalDataTs.
                DealHistoricalDataThread(list, account, sourceBy, sdf, false) {
                    list.clear()
                    progress.postValue(0)
                    if (it > 0) {
                        loadHistorical(it)
                        AccountSp.singleton.lastLoadHistoricalDataTs = it
                        // 仅在获取到了历史数据后才清除
                        CareRingManager.get().healthApi().clearHistoricalData {
                            // The sync flag is lowered and the firmware check runs only after
                            // clearHistoricalData calls back.
                            isSynchronizingHistoricalData = false
                            checkFirmwareUpgrade()
                        }
                    } else {
                        // Records arrived but the result was not above zero. They are still
                        // cleared from the ring, and only today's step count is refreshed, because
                        // loadHistorical is not called on this path.
                        if (mTotalNumber > 0) {
                            CareRingManager.get().healthApi()
                                .clearHistoricalData {
                                    isSynchronizingHistoricalData = false
                                    getCurrStepCount("onHistoricalDataCompleted mTotalNumber > 0")
                                    checkFirmwareUpgrade()
                                }
                        } else {
                            // No records were announced, so nothing is cleared and the flag was
                            // never raised.
                            getCurrStepCount("onHistoricalDataCompleted")
                            checkFirmwareUpgrade()
                        }
                    }
                }.start()
            }

            override fun onHistoricalDataTimeout() {
                loge(tag, "onHistoricalDataTimeout")
                // Unlike the completion path, this path does not call clearHistoricalData, does
                // not store lastLoadHistoricalDataTs and skips the firmware check. The flag is
                // lowered directly.
                DealHistoricalDataThread(list, account, sourceBy, sdf, true) {
                    list.clear()
                    progress.postValue(0)
                    if (it > 0) {
                        loadHistorical(it)
                    } else {
                        getCurrStepCount("onHistoricalDataTimeout")
                    }
                    isSynchronizingHistoricalData = false
                }.start()
            }

            override fun onSyncHistoricalDataError(code: Int) {
                loge(tag, "onSyncHistoricalDataError: code: $code")
            }

            // The count stored here becomes the divisor for progress in onHistoricalData. uuidMax
            // and uuidMin are not used.
            override fun onNumberOfHistoricalData(totalNumber: Int, uuidMax: Int, uuidMin: Int) {
                mTotalNumber = totalNumber
                // A failure to store the connection time is ignored, so the count handling below
                // still runs.
                try {
                    // 记录最后一次连接设备的时间
                    AccountSp.singleton.lastConnectedTs = System.currentTimeMillis()
                } catch (e: Exception) {
                }
                // With no records to sync, only today's step count is refreshed.
                if (mTotalNumber <= 0) {
                    getCurrStepCount("onNumberOfHistoricalData")
                } else {
                    isSynchronizingHistoricalData = true
                }
            }
        }

    /*
    * 选中的日期
    * */
    val selectedDay = MutableLiveData(todayCalendar())

    /*
    * 静息心率
    * */
    val restingHr = MutableLiveData<Int?>(null)

    /*
    * 心率图表数据
    * */
    val hrLd = MutableLiveData<HistogramCard?>(null)

    /*
    * 步数
    * */
    val lastStepDataLd = MutableLiveData<Int?>(null)

    /*
    * 体温波动图表数据
    * */
    val tempFluLd = MutableLiveData<HistogramCard?>(null)

    /*
    * 最后一次心率
    * */
    val lastHrLd = MutableLiveData<HrData?>(null)

    /*
    * 最后一次体温波动
    * */
    val lastTempFluLd = MutableLiveData<TempData?>(null)

    /*
    * 历史数据加载进度
    * */
    val progress = MutableLiveData(0)

    /*
    * 睡眠准备度总分
    * */
    val readinessCompositeScore = MutableLiveData<Score?>(null)

    /*
    * 心率低谷状态
    * */
    val hrDipStatus = MutableLiveData<StatusCard?>(null)

    /*
    * 心率变异性状态
    * */
    val hrvStatus = MutableLiveData<StatusCard?>(null)

    /*
    * 睡眠时长状态
    * */
    val sleepStatus = MutableLiveData<StatusCard?>(null)

    /*
    * 体温波动状态
    * */
    val tempFluStatus = MutableLiveData<StatusCard?>(null)

    /*
    * 心率详情
    * */
    val hrDetail = MutableLiveData<DetailCard?>(null)

    /*
    * 心率变异性详情
    * */
    val hrvDetail = MutableLiveData<DetailCard?>(null)

    /*
    * 体温波动详情
    * */
    val tempFluDetail = MutableLiveData<DetailCard?>(null)

    /*
    * 睡眠质量总分
    * */
    val sleepCompositeScore = MutableLiveData<Score?>(null)

    /*
    * 优质睡眠状态
    * */
    val qualitySleepStatus = MutableLiveData<StatusCard?>(null)

    /*
    * 深度睡眠状态
    * */
    val deepSleepStatus = MutableLiveData<StatusCard?>(null)

    /*
    * 睡眠时长明细
    * */
    val sleepDetailList =
        MutableLiveData<Triple<List<SleepDetailCard>, List<SleepNapCard>, Long>?>(null)

    /*
    * 小睡奖励
    * */
    val napBonus = MutableLiveData<NapBonusCard?>(null)

    /*
    * 血氧健康状态
    * */
    val spo2HealthStatus = MutableLiveData<Score?>(null)

    /*
    * 呼吸质量状态
    * */
    val brHealthStatus = MutableLiveData<Score?>(null)

    /**
     * Registered at construction, so sync callbacks reach this instance from the moment it exists.
     */
    init {
        CareRingManager.get().healthApi().setOnHistoricalDataListener(onHistoricalDataListener)
    }

    /*
    * 获取数据
    * */
    fun loadHistorical(newestTs: Long) {

        // The selected day falls back to today when unset. Results arrive through the three
        // callbacks below, and each one posts with postValue. LiveData readers therefore see a
        // value only once the main thread delivers it, and if two posts to the same field arrive
        // before that, only the later one is delivered.
        calcCenter.loadHistoricalData(
            selectedDay.value ?: todayCalendar(),
            newestTs,
            object : CalcCenter.OnLoadHistoricalDataListener {
                override fun onLoadHistogramData(
                    hr: HistogramCard?,
                    tempFlu: HistogramCard?,
                    lastHr: HrData?,
                    lastTempFlu: TempData?,
                    lastStepData: StepData?,
                    noWakeSleepSteps: Int
                ) {
                    mNoWakeSleepSteps = noWakeSleepSteps
                    hrLd.postValue(hr)
                    tempFluLd.postValue(tempFlu)
                    lastHrLd.postValue(lastHr)
                    lastTempFluLd.postValue(lastTempFlu)
                    // For today with the ring in state 2, getCurrStepCount returns true and posts
                    // its own figure from the database. Only when it returns false is the loaded
                    // step value used here.
                    if (!getCurrStepCount("onLoadHistogramData")) {
                        lastStepDataLd.postValue(lastStepData?.let {
                            // Sleep steps are subtracted and the result is floored at zero. For
                            // example, 8000 steps with 1200 in sleep posts 6800, and 500 with 800
                            // posts 0. A missing StepData posts null.
                            val result = (it.steps - (mNoWakeSleepSteps ?: 0))
                            logi("CurrStepCount , result ${it.steps}, $mNoWakeSleepSteps, $result")
                            if (result >= 0) result else 0
                        })
                    }
                }

                override fun onLoadRestingHeartRate(rhr: Double?) {
                    // Rounded to the nearest beat with ties going up, so 58.5 becomes 59. Null
                    // stays null.
                    restingHr.postValue(rhr?.roundToInt())
                }

                override fun onLoadSleepDataDetail(it: SleepDataDetails?) {
                    // When the day has no sleep detail, the readiness, sleep and detail cards are
                    // all cleared, so values from a previously viewed day do not stay on screen.
                    if (it == null) {
                        readinessCompositeScore.postValue(null)
                        hrDipStatus.postValue(null)
                        hrvStatus.postValue(null)
                        sleepStatus.postValue(null)
                        tempFluStatus.postValue(null)
                        hrDetail.postValue(null)
                        hrvDetail.postValue(null)
                        tempFluDetail.postValue(null)
                        sleepCompositeScore.postValue(null)
                        qualitySleepStatus.postValue(null)
                        deepSleepStatus.postValue(null)
                        sleepDetailList.postValue(null)
                        spo2HealthStatus.postValue(null)
                        brHealthStatus.postValue(null)
                    } else {

                        // Each score stays null when its inputs are missing. The composites below
                        // count a null score as 0.0.
                        val hrDipScore: Score?
                        val sleepDuration: Score?
                        val dip: Boolean
                        // The InTpl variants come from the same scorers called with true. They
                        // feed only the sleep composite c2, while the plain scores feed the
                        // readiness composite c1 and the cards.
                        var hrDipScoreInTpl: Score? = null
                        val hrvScore: Score?
                        val tempFluScore: Score?
                        val deepDuration: Score?
                        var sleepDurationScoreInTpl: Score? = null
                        val qualityDuration: Score?

                        val readinessBonus: Int
                        val sleepBonus: Int

                        // 5.心率低谷
                        if (it.dailyHr == null || it.dailyHrDip == null) {
                            hrDipScore = null
                            dip = false
                            hrDipStatus.postValue(null)
                        } else {
                            // Any positive dip sets the flag, and the flag is then passed to every
                            // sleep scorer below.
                            dip = it.dailyHrDip > 0.0
                            hrDipScore =
                                hrDipScore(AccountSp.singleton.hrDipLevel, it.dailyHrDip, false, dip)
                            hrDipScoreInTpl =
                                hrDipScore(AccountSp.singleton.hrDipLevel, it.dailyHrDip, true, dip)
                            // The card's goal is the dip level from settings, and its actual value
                            // is the daily heart rate rounded to a Long.
                            hrDipStatus.postValue(
                                StatusCard(
                                    AccountSp.singleton.hrDipLevel.toLong(),
                                    goalPercent = null,
                                    actual = it.dailyHr.roundToLong(),
                                    actualPercent = null,
                                    score = hrDipScore
                                )
                            )
                        }

                        // 6.心率变异性
                        if (it.dailyHrv == null) {
                            hrvScore = null
                            hrvStatus.postValue(null)
                        } else {
                            // Today's HRV is scored against the two-week baseline, and that
                            // baseline rounded also becomes the card's goal.
                            hrvScore = hrvScore(it.dailyHrv, it.preTwoWeeksHrv)
                            hrvStatus.postValue(
                                StatusCard(
                                    it.preTwoWeeksHrv.roundToLong(),
                                    goalPercent = null,
                                    actual = it.dailyHrv.roundToLong(),
                                    actualPercent = null,
                                    score = hrvScore
                                )
                            )
                        }

                        // 7.体温波动
                        if (it.dailySkinTempFlu == null) {
                            tempFluScore = null
                            tempFluStatus.postValue(null)
                        } else {
                            tempFluScore = it.dailySkinTempFlu.temperatureFluctuationScore()
                            // actual is the fluctuation times ten, truncated toward zero: 0.36
                            // becomes 3 and -0.36 becomes -3. The goal is fixed at 0.
                            tempFluStatus.postValue(
                                StatusCard(
                                    0,
                                    goalPercent = null,
                                    actual = (it.dailySkinTempFlu * 10).toLong(),
                                    actualPercent = null,
                                    score = tempFluScore
                                )
                            )
                        }

                        // A stored bonusPoint takes precedence. The nap rules below apply only
                        // when it is absent, and only for today.
                        if (it.bonusPoint != null) {
                            readinessBonus = it.bonusPoint.readinessBonus
                            sleepBonus = it.bonusPoint.sleepBonus
                        } else {
                            if (selectedDay.value.isToday()) {
                                // 小睡次数
                                val napTimes = it.sleepDetails.second
                                    .size

                                // A nap bonus needs at least one main sleep entry and at least one
                                // nap.
                                if (it.sleepDetails.first.isNotEmpty()
                                    && napTimes > 0
                                ) {

                                    var readinessBonusTmp = 0
                                    var sleepBonusTmp = 0

                                    // 睡眠总时长不足 5小时
                                    if (it.dailySleepDuration != null && it.dailySleepDuration < 5 * 3600 * 1000L) {
                                        readinessBonusTmp++
                                        sleepBonusTmp++
                                    }

                                    // Two or more naps add a fixed 3 and 4, whatever their length.
                                    if (napTimes > 1) {
                                        // 存在超过一次小睡
                                        readinessBonusTmp += 3
                                        sleepBonusTmp += 4
                                    } else {
                                        // 仍然要根据小睡时长进行加分
                                        val napDurationInMin =
                                            it.sleepDetails.third / TimeUnit.MINUTES.toMillis(
                                                1
                                            )
                                        // Whole minutes come from integer division, so 19 min 59 s
                                        // counts as 19. For example, total sleep of 4.5 h with one
                                        // 25-minute nap gives readiness 1+3 = 4 and sleep 1+4 = 5.
                                        // A nap under 6 or over 180 minutes adds nothing.
                                        if (napDurationInMin in 6..19) {
//                                            6-19分钟: Readiness +1  Sleep +2
                                            readinessBonusTmp += 1
                                            sleepBonusTmp += 2
                                        } else if (napDurationInMin in 20..59) {
//                                            20-59分钟: Readiness +3  Sleep +4
                                            readinessBonusTmp += 3
                                            sleepBonusTmp += 4
                                        } else if (napDurationInMin in 60..180) {
//                                            60-180分钟: Readiness +2 Sleep +3
                                            readinessBonusTmp += 2
                                            sleepBonusTmp += 3
                                        }
                                    }
                                    // These values only decide whether the nap card is shown and
                                    // fill it. The composites add a bonus only from bonusPoint.
                                    readinessBonus = readinessBonusTmp
                                    sleepBonus = sleepBonusTmp
                                } else {
                                    readinessBonus = 0
                                    sleepBonus = 0
                                }
                            } else {
                                readinessBonus = 0
                                sleepBonus = 0
                            }
                        }

                        // Sleep duration is scored only when a main sleep entry exists, never for
                        // naps alone.
                        if (it.dailySleepDuration == null || it.sleepDetails.first.isEmpty()) {
                            sleepDuration = null
                            sleepStatus.postValue(null)
                        } else {
                            sleepDuration = sleepScore(
                                AccountSp.singleton.sleepDuration,
                                it.dailySleepDuration,
                                false,
                                dip
                            )
                            // It becomes the first term of the sleep composite c2.
                            sleepDurationScoreInTpl = sleepScore(
                                AccountSp.singleton.sleepDuration,
                                it.dailySleepDuration,
                                true,
                                dip
                            )
                            // goalPercent is fixed at 1. actualPercent comes from calPercent with
                            // goal first and actual second, the same argument order
                            // refreshStatusCard uses.
                            sleepStatus.postValue(
                                StatusCard(
                                    AccountSp.singleton.sleepDuration,
                                    goalPercent = 1F,
                                    actual = it.dailySleepDuration,
                                    actualPercent = calPercent(
                                        AccountSp.singleton.sleepDuration,
                                        it.dailySleepDuration
                                    ).toFloat(),
                                    score = sleepDuration
                                )
                            )
                        }

                        if (it.dailySleepDuration == null || it.dailyQualitySleepDuration == null) {
                            qualityDuration = null
                            qualitySleepStatus.postValue(null)
                        } else {
                            qualityDuration = qualitySleepScore(
                                AccountSp.singleton.qualitySleepDuration,
                                it.dailyQualitySleepDuration,
                                dip
                            )
                            // Here calPercent takes total sleep first and the quality portion
                            // second, whereas the duration card passes goal and actual.
                            qualitySleepStatus.postValue(
                                StatusCard(
                                    AccountSp.singleton.qualitySleepDuration,
                                    AccountSp.singleton.qualitySleepPercent,
                                    it.dailyQualitySleepDuration,
                                    calPercent(
                                        it.dailySleepDuration,
                                        it.dailyQualitySleepDuration
                                    ).toFloat(),
                                    qualityDuration
                                )
                            )
                        }

                        if (it.dailySleepDuration == null || it.dailyDeepSleepDuration == null) {
                            deepDuration = null
                            deepSleepStatus.postValue(null)
                        } else {
                            deepDuration = deepSleepScore(
                                AccountSp.singleton.deepSleepDuration,
                                it.dailyDeepSleepDuration,
                                dip
                            )
                            // Same layout as the quality card, using the deep-sleep goals and the
                            // deep portion of total sleep.
                            deepSleepStatus.postValue(
                                StatusCard(
                                    AccountSp.singleton.deepSleepDuration,
                                    AccountSp.singleton.deepSleepPercent,
                                    it.dailyDeepSleepDuration,
                                    calPercent(
                                        it.dailySleepDuration,
                                        it.dailyDeepSleepDuration
                                    ).toFloat(),
                                    deepDuration
                                )
                            )
                        }

                        //睡眠准备度总分
                        if (it.sleepDetails.first.isNotEmpty()) {
                            // Missing parts enter as 0.0, so a day lacking HRV still gets a
                            // readiness score, with 0.0 in that part.
                            var c1 = compositeScore(
                                hrDipScore?.score ?: 0.0,
                                hrvScore?.score ?: 0.0,
                                sleepDuration?.score ?: 0.0,
                                tempFluScore?.score ?: 0.0
                            )
                            // The stored bonus is added to the score and capped at 100, so 97 plus
                            // 5 gives 100. The composite's percent is kept unchanged.
                            if (it.bonusPoint != null) c1 = Score(
                                c1.percent,
                                (c1.score + it.bonusPoint.readinessBonus)
                                    .let { if (it > 100.0) 100.0 else it }
                            )

                            // c2 combines the template variants of the duration and dip scores
                            // with the plain quality and deep scores.
                            var c2 = compositeScore(
                                sleepDurationScoreInTpl?.score ?: 0.0,
                                qualityDuration?.score ?: 0.0,
                                hrDipScoreInTpl?.score ?: 0.0,
                                deepDuration?.score ?: 0.0
                            )
                            if (it.bonusPoint != null) c2 = Score(
                                c2.percent,
                                (c2.score + it.bonusPoint.sleepBonus).let { if (it > 100.0) 100.0 else it }
                            )

                            readinessCompositeScore.postValue(c1)

                            sleepCompositeScore.postValue(c2)
                            // The nap card is posted only for today and only with a positive
                            // bonus. Otherwise napBonus keeps its previous value.
                            if (selectedDay.value.isToday() && (readinessBonus > 0 || sleepBonus > 0)) {
                                napBonus.postValue(
                                    NapBonusCard(
                                        it.sleepDetails.second,
                                        readinessBonus,
                                        sleepBonus,
                                        selectedDay.value?.timeInMillis ?: 0L
                                    )
                                )
                            }
                        }

                        // Posted even when no composite was built, so the detail list still
                        // receives naps when there is no main sleep.
                        sleepDetailList.postValue(it.sleepDetails)

                        hrDetail.postValue(it.hrDetailCard)
                        hrvDetail.postValue(it.hrvDetailCard)
                        tempFluDetail.postValue(it.tempDetailCard)

                        // A missing SpO2 or respiration value posts null and clears its card.
                        spo2HealthStatus.postValue(
                            it.dailySpo2?.let {
                                it.toSpo2Status()
                            }
                        )
                        brHealthStatus.postValue(
                            it.dailyBr?.let {
                                it.toBrStatus()
                            }
                        )
                    }

                    // Runs after every detail result, including a null one. The throttle in
                    // uploadData limits how often an upload actually starts.
                    uploadData()
                }
            })
    }

    /**
     * Reads with .value and writes with setValue, so it must run on the main thread, and it sees
     * only posts that have already been delivered. A card is rebuilt only when its goal differs
     * from the current settings, and it keeps its actual value.
     */
    fun refreshStatusCard() {
        val accountSp = AccountSp.singleton
        var c1: Score? = null
        var hrDipScoreInTpl: Score? = null
        var sleepDurationScoreInTpl: Score? = null
        // Stays false when there is no dip card, and the sleep scorers below then receive false.
        var dip = false
        hrDipStatus.value?.let {
            // The card keeps the dip in score.percent (actual is the heart rate), as loadHistorical
            // takes it from dailyHrDip.
            dip = it.score.percent > 0
            // 5.心率低谷
            val hrDipScore = hrDipScore(
                accountSp.hrDipLevel,
                it.score.percent,
                false,
                dip
            )
            hrDipScoreInTpl = hrDipScore(
                accountSp.hrDipLevel,
                it.score.percent,
                true,
                dip
            )
            if (it.goal.toInt() != accountSp.hrDipLevel.toInt()) {
                hrDipStatus.value = StatusCard(
                    accountSp.hrDipLevel.toLong(),
                    it.goalPercent,
                    it.actual,
                    it.actualPercent,
                    hrDipScore
                )
            }
        }
        // Both duration scores are recomputed even when the goal is unchanged, because c2 needs
        // the template score. The card itself is replaced only when the goal changed.
        sleepStatus.value?.let {
            val sleepDurationScore =
                sleepScore(
                    accountSp.sleepDuration,
                    it.actual,
                    false,
                    dip
                )
            sleepDurationScoreInTpl =
                sleepScore(
                    accountSp.sleepDuration,
                    it.actual,
                    true,
                    dip
                )
            if (it.goal != accountSp.sleepDuration) {
                sleepStatus.value = StatusCard(
                    accountSp.sleepDuration,
                    it.goalPercent,
                    it.actual,
                    calPercent(accountSp.sleepDuration, it.actual).toFloat(),
                    sleepDurationScore
                )
            }
        }
        qualitySleepStatus.value?.let {
            if (it.goal != accountSp.qualitySleepDuration) {
                val qualitySleepScore =
                    qualitySleepScore(
                        accountSp.qualitySleepDuration,
                        it.actual,
                        dip
                    )
                qualitySleepStatus.value = StatusCard(
                    accountSp.qualitySleepDuration,
                    accountSp.qualitySleepPercent,
                    it.actual,
                    sleepStatus.value?.let { s -> calPercent(s.actual, it.actual).toFloat() } ?: it.actualPercent,
                    qualitySleepScore
                )
            }
        }
        deepSleepStatus.value?.let {
            if (it.goal != accountSp.deepSleepDuration) {
                val deepSleepScore = deepSleepScore(
                    accountSp.deepSleepDuration,
                    it.actual,
                    dip
                )
                deepSleepStatus.value = StatusCard(
                    accountSp.deepSleepDuration,
                    accountSp.deepSleepPercent,
                    it.actual,
                    sleepStatus.value?.let { s -> calPercent(s.actual, it.actual).toFloat() } ?: it.actualPercent,
                    deepSleepScore
                )
            }
        }

        // c1 needs all four readiness cards. If one is missing, the !! throws and the catch leaves
        // both composites unchanged. c2 is set only after c1, so a missing quality or deep card
        // updates c1 alone. Bonus points are not re-added here.
        try {
            c1 = compositeScore(
                hrDipStatus.value!!.score.score,
                hrvStatus.value!!.score.score,
                sleepStatus.value!!.score.score,
                tempFluStatus.value!!.score.score
            )
            readinessCompositeScore.value = c1
            val c2 = compositeScore(
                sleepDurationScoreInTpl?.score ?: 0.0,
                qualitySleepStatus.value!!.score.score,
                hrDipScoreInTpl?.score ?: 0.0,
                deepSleepStatus.value!!.score.score
            )
            sleepCompositeScore.value = c2
        } catch (e: Exception) {
        }
    }

    /**
     * Runs inside launchSilent. It counts the days from getDayStartCal of a Calendar set to the
     * first record up to todayCalendar, including both ends. For example, 2.5 days apart truncates
     * to 2 and posts 3.
     */
    fun initDayCount() {
        launchSilent {
            // Nothing happens when the DAO or a first record is missing.
            AppDatabase.singleton.historicalDao?.firstTs(account)?.let {
                Calendar.getInstance().run {
                    timeInMillis = it
                    ((todayCalendar().timeInMillis - getDayStartCal().timeInMillis) / (24 * 60 * 60 * 1000) + 1)
                        .toInt()
                        .takeIf { it > 0 }
                        ?.let {
                            // Posts only counts above zero and only values that differ from the
                            // current ones, so observers are not notified of a repeated value.
                            if (RingMediator.dayCount.value != it) {
                                RingMediator.dayCount.postValue(it)
                            }
                        }
                    if (RingMediator.firstRecordTs.value != it) {
                        RingMediator.firstRecordTs.postValue(it)
                    }
                }
            }
        }
    }

    /**
     * Allows at most one start per 60,000 ms across all callers, using the shared lastUploadTs. A
     * call 30 s after the last start returns at once. The time is stored before either upload
     * runs, so a start that ends up sending nothing still uses up the window.
     */
    fun uploadData() {
        val current = System.currentTimeMillis()
        if (current - RingPluginDeposit.lastUploadTs.get() < 1 * 60 * 1000) {
            logi(tag, "upload too frequently, pass")
            return
        }
        RingPluginDeposit.lastUploadTs.set(current)
        uploadHistorical()
        uploadSleepData()
    }

    /**
     * Reads rows newer than historicalUploadOffsetTs for the signed-in account. This method does
     * not move the offset.
     */
    fun uploadHistorical() {
        launchSilent {
            val account = AccountSp.singleton.signInAccount
            val ts = AccountSp.singleton.historicalUploadOffsetTs
            val list =
                AppDatabase.singleton.historicalDao?.loadForUploadService(account, ts)
                    ?: return@launchSilent
            logi(tag, "loadHistoricalData $ts, size ${list.size}")
            // Historical rows are sent only in full batches of 100. Smaller sets wait for a
            // later call, read from the same offset.
            if (list.size < 100) {
                logi(tag, "wait next time to upload historical")
                return@launchSilent
            }
            // Each row becomes one JSON object, and the whole array is sent as a single string
            // under the key data.
            JSONArray().apply {
                list.forEach {
                    put(
                        JSONObject().apply {
                            put("Ts", it.ts)
                            // A new formatter is created for each row, separate from the shared
                            // sdf.
                            put("Date", asSimpleDateFormat().toFormat(it.ts))
                            put("Account", it.account)
                            put("Motion", it.motion)
                            put("Hr", it.hr)
                            put("RawHr", it.rawHr)
                            put("Hrv", it.hrv)
                            put("Spo2", it.spo2)
                            put("Steps", it.steps)
                            put("SkinTc", it.skinTc)
                            put("Rr", it.rr)
                        }
                    )
                }
                val data = mapOf("data" to toString())
                // The channel call goes through post. With no channel ready, the batch is only
                // logged and is sent again only if a later call reads it.
                post {
                    RingPluginDeposit.channel?.invokeMethod("uploadHistorical", data)
                        ?: logi(tag, "channel not ready to upload historical")
                }
            }
        }
    }

    /**
     * Follows the same path as uploadHistorical but uses sleepUploadOffsetTs, and any non-empty
     * set is sent.
     */
    fun uploadSleepData() {
        launchSilent {
            val account = AccountSp.singleton.signInAccount
            val ts = AccountSp.singleton.sleepUploadOffsetTs
            val list =
                AppDatabase.singleton.sleepDataDao?.loadForUploadService(account, ts)
                    ?: return@launchSilent
            loge(tag, "loadSleepData $ts, size ${list.size}")
            if (list.isEmpty()) {
                logi(tag, "wait next time to upload sleep")
                return@launchSilent
            }
            JSONArray().apply {
                list.forEach {
                    put(
                        JSONObject().apply {
                            put("SleepEnd", it.sleepEnd)
                            put("SleepStart", it.sleepStart)
                            put("Date", it.date)
                            put("Account", it.account)
                            put("Hr", it.hr)
                            put("Hrv", it.hrv)
                            put("Br", it.br)
                            put("Spo2", it.spo2)
                            put("FtcBase", it.ftcBase)
                            put("FtcAvg", it.ftcAvg)
                            put("FtcMax", it.ftcMax)
                            put("FtcMin", it.ftcMin)
                            put("HrDip", it.hrDip)
                            put("Duration", it.duration)
                            put("QualityDuration", it.qualityDuration)
                            put("DeepDuration", it.deepDuration)
                            put("Efficiency", it.efficiency)
                            put("SleepStages", it.sleepStages)
                            put("Nap", it.nap)
                        }
                    )
                }
                val data = mapOf("data" to toString())
                post {
                    RingPluginDeposit.channel?.invokeMethod("uploadSleepData", data)
                        ?: logi(tag, "channel not ready to upload sleep")
                }
            }
        }
    }

    /**
     * The returned Boolean says whether this method took charge of today's step figure.
     * onLoadHistogramData posts its own value only when it gets false.
     */
    fun getCurrStepCount(where: String): Boolean {
        return if (selectedDay.value.isToday()
            && BleDevManager.singleton.bleState.value == 2
        ) {
            logi("getCurrStepCount($where) done")
            // Until the first onLoadHistogramData has set mNoWakeSleepSteps, nothing is posted
            // here, yet the method still returns true. The posted value is the last step count
            // between today's start and end less the sleep steps, floored at zero, as for other days.
            mNoWakeSleepSteps?.let { sleepSteps ->
                postDelay({
                    // Runs 500 ms after the call, using the sleep-step value captured at call
                    // time. It reads today's last step row. A missing DAO posts nothing, and a
                    // missing row posts 0.
                    AppDatabase.singleton.historicalDao?.let { dao ->
                        val steps = dao.lastSteps(
                            account,
                            todayCalendar().getDayStart(),
                            todayCalendar().getDayEnd()
                        )?.steps?.minus(sleepSteps)
                        lastStepDataLd.postValue(
                            if (steps != null && steps >= 0) {
                                steps
                            } else {
                                0
                            }
                        )
                    }
                }, 500)
            }
            true
        } else {
            logi("getCurrStepCount($where) skip")
            false
        }
    }

    /**
     * Runs the upgrade check 2000 ms later, and only when BleDevManager's needCheckUpgradeAgain is
     * set.
     */
    private fun checkFirmwareUpgrade() {
        if (BleDevManager.singleton.needCheckUpgradeAgain) {
            postDelay({
                BleDevManager.singleton.checkUpgrade()
            }, 2000)
        }
    }
}
