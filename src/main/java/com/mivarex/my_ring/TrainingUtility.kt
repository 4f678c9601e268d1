/*
 * Runs timed measurement sessions on a connected ring through one shared instance: a one-second
 * Timer counts down, publishes the remaining seconds and results through LiveData, samples skin
 * temperature at fixed ticks and stores heart-rate snapshots in the historical database. Readings
 * arrive through a blood-oxygen listener that enableOX registers. Which kind of reading the
 * listener keeps depends on process, so the timer switches process before it re-enables the
 * listener. When countDown reaches zero, cancelTraining stops the timer and listener, a
 * MeasureResult is posted, and a short session that was requested during the run starts 500 ms
 * later. Only one such request can wait, held in nextTraining.
 */
package com.mivarex.my_ring

import androidx.lifecycle.MutableLiveData
import com.mivarex.my_ring.bean.MeasureResult
import com.mivarex.my_ring.db.AppDatabase
import com.mivarex.my_ring.db.Historical
import com.mivarex.my_ring.util.AccountSp
import com.mivarex.my_ring.util.GLog
import com.mivarex.my_ring.util.asSimpleDateFormat
import com.mivarex.my_ring.util.averageOrZero
import com.mivarex.my_ring.util.isCorrectHr
import com.mivarex.my_ring.util.logi
import com.mivarex.my_ring.util.loge
import com.mivarex.my_ring.util.post
import com.mivarex.my_ring.util.postDelay
import com.mivarex.my_ring.util.removeAllHandlers
import com.mivarex.my_ring.util.round
import com.mivarex.my_ring.util.toFormat
import java.util.Timer
import java.util.TimerTask
import kotlin.LazyThreadSafetyMode
import kotlin.math.max
import kotlin.math.min
import lib.linktop.carering.api.BoMeasureResult
import lib.linktop.carering.api.CareRingManager
import lib.linktop.carering.api.HealthApi
import lib.linktop.carering.api.OnBloodOxygenMeasurementListener

class TrainingUtility {
    companion object {
        private const val TAG = "TrainingUtility"
        /**
         * Lazy in SYNCHRONIZED mode builds the single instance on the first get(), even across
         * threads, so all timer, listener and LiveData state below is shared through it.
         */
        private val instance: TrainingUtility by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { TrainingUtility() }
        fun get() = instance
    }

    /**
     * The running session's timer, or null when no session is active; cancelTraining checks this
     * before removing the listener.
     */
    private var timerTaskTraining: Timer? = null
    var currHr: Int = 0
    /**
     * Despite the name, holds the highest SpO2 reading of the session, capped at 100; null means
     * no reading yet.
     */
    var avgSpo2: Int? = null
    /**
     * Skin temperature blended over the session: the first reading is taken as is, and each later
     * one is averaged with the current value.
     */
    var ftc = 0.0
    val countDownTraining = MutableLiveData<Long>()
    /**
     * Picks the listener branch: processTakeHr collects heart rate and processTakeSpo collects
     * SpO2.
     */
    private var process = 0
    private val processTakeHr = 1
    private val processTakeSpo = 2
    private var hasBoFunc = false
    /**
     * The initializer writes the backing field without running the setter. The setter touches
     * timerPeriodTrainingLd, which is declared below, so it can only be used after construction.
     */
    var timerPeriodTraining = 60L//default to 60s
        set(value) {
            // Only a real change counts. 120 s turns on the second-half SpO2 phase and seeds
            // avgSpo2 with 0 so the maximum starts there; any other period sets it back to null.
            // This uses value, not postValue, so it must run on the main thread.
            if (value != field) {
                hasBoFunc = value == 120L
                avgSpo2 = if (hasBoFunc) 0 else null
                timerPeriodTrainingLd.value = value
                countDownTraining.value = value
                field = value
            }
        }
    var countDown = 0L
    /**
     * Set while a session runs; trainingHr and trainingSpo2 check it and queue themselves instead
     * of starting a second timer.
     */
    var isTrainingRequested = false
    val timerPeriodTrainingLd = MutableLiveData(timerPeriodTraining)
    /**
     * Stays 0 until the first accepted heart rate; the listener treats any value below 50 as
     * unset.
     */
    var lowestHr: Int = 0
    var hrList = mutableListOf<Int>()
    val measureResultLd = MutableLiveData<MeasureResult>()
    var needRefreshHistoryData = false
    /**
     * -1 means nothing is queued; 1 and 2 name the short session to start after the current one
     * ends.
     */
    var nextTraining = -1
    var mfTs = System.currentTimeMillis()
    fun stopTraining(){
        cancelTraining()
    }
    /**
     * Puts the session readings and the displayed countdown back to their starting values; it does
     * not stop the timer, clear hrList or change isTrainingRequested.
     */
    fun reset() {
        countDownTraining.postValue(timerPeriodTraining)
        countDown = 0L
        lowestHr = 0
        currHr = 0
        ftc = 0.0
        avgSpo2 = null
        nextTraining = -1
    }
    /**
     * Runs a full session of timerPeriodTraining seconds. Any earlier timer is cancelled and
     * replaced, and enableOX at the end registers the listener again.
     */
    fun startTraining() {
        loge("TrainingUtility startTraining")
        isTrainingRequested = true
        process = processTakeHr
        countDown = timerPeriodTraining
        timerTaskTraining?.cancel()
        timerTaskTraining = Timer().apply {
            // The first tick comes after 1 s and then every second, so a 60 s period shows 59 down
            // to 0.
            schedule(object : TimerTask() {
                override fun run() {
                    countDown--
                    logi(TAG, "startTraining countDown $countDown")
                    countDownTraining.postValue(countDown)
                    // Temperature is read at 55, 45, 35, 25, 15 and 5 s left; in a 120 s session
                    // only while more than 60 s remain, that is at 115 down to 65.
                    val needGetFtc = if (hasBoFunc) (countDown > 60L && countDown % 10L == 5L) else (countDown % 10L == 5L)
                    if (needGetFtc) {
                        val instance = this@TrainingUtility
                        post {
                            CareRingManager.get().healthApi().getSkinTemperature {
                                loge(TAG, "getSkinTemperature $it")
                                // Example: a stored 36.0 and a new reading of 36.4 give (36.0 +
                                // 36.4) / 2 = 36.2 after round().
                                instance.ftc = if (instance.ftc != 0.0) {
                                    instance.ftc.plus(it).div(2.toDouble()).round()
                                } else {
                                    it
                                }
                            }
                        }
                    }
                    // in a 120s session the last 60s measure SpO2 instead of heart rate
                    if (hasBoFunc && countDown == 60L) {
                        // The listener is dropped and process is switched at once. The listener
                        // registered again 500 ms later then keeps SpO2 and starts
                        // measureBloodOxygen with the heart-rate flag false.
                        post {
                            disableOX()
                        }
                        process = processTakeSpo
                        postDelay({
                            enableOX()
                        }, 500)
                    }
                    if (countDown <= 0L) {
                        // nextTraining is saved first because cancelTraining resets it to -1. The
                        // delayed start is queued only after cancelTraining has run
                        // removeAllHandlers.
                        val next = nextTraining
                        cancelTraining()
                        // Cancelling stops later ticks, but this run carries on, so the heart-rate
                        // snapshot below still runs for countDown 0.
                        measureResultLd.postValue(MeasureResult(0, lowestHr, ftc, avgSpo2))
                        postDelay({
                            handleNextTraining(next)
                        }, 500L)
                    }
                    // Moves the snapshot schedule onto the heart-rate half: with 120 s the
                    // snapshots fall at 100, 80 and 60 s left, and with 60 s at 40, 20 and 0.
                    val hrCountDown = if (hasBoFunc) {
                        countDown.minus(60L)
                    } else {
                        countDown
                    }
                    when (hrCountDown) {
                        0L, 20L, 40L -> {
                            val timestamp = System.currentTimeMillis()
                            if (currHr.isCorrectHr()) {
                                // A record is stored only when a DAO is available. It holds the
                                // time, its formatted text, the signed-in account, the bonded
                                // device string and currHr, with fixed values in the other fields.
                                AppDatabase.singleton.historicalDao?.let { dao ->
                                    val history = Historical(
                                        timestamp,
                                        asSimpleDateFormat().toFormat(timestamp),
                                        AccountSp.singleton.signInAccount,
                                        AccountSp.singleton.bondBleDeviceString,
                                        -1,
                                        currHr,
                                        null,
                                        -1,
                                        -1,
                                        -1,
                                        0.0
                                    )
                                    logi("TrainingUtility hrCountDown $hrCountDown ==> $history")
                                    dao.insert(history)
                                }
                                // Set whenever currHr passes the check, even when no DAO was
                                // available for the insert.
                                needRefreshHistoryData = true
                            } else {
                                logi("TrainingUtility hrCountDown $hrCountDown ==> currHr < 50 or currHr > 179.")
                            }
                        }
                        else -> {
                            // In the SpO2 half of a 120 s session hrCountDown is negative, so
                            // nothing is logged.
                            if (hrCountDown > 0L) logi("TrainingUtility hrCountDown $hrCountDown")
                        }
                    }
                }
            }, 1000, 1000)
        }
        // Measurement starts after the timer is scheduled. process is already processTakeHr here,
        // so measureBloodOxygen gets true as its second argument.
        enableOX()
    }

    fun startTraining(type: Int) {
        when (type) {
            1 -> trainingHr()
            2 -> trainingSpo2()
        }
    }

    fun trainingHr() {
        loge("TrainingUtility trainingHr")
        // While a session runs, this only records itself as the next session, replacing any
        // earlier queued request. handleNextTraining starts it when the current session ends.
        if (isTrainingRequested) {
            nextTraining = 1
            loge("wait training $process finish")
            return
        }
        isTrainingRequested = true
        process = processTakeHr
        // A 20 s session ticks from 19 down to 0, so of the snapshot cases below only 0 is ever
        // reached.
        countDown = 20L
        lowestHr = 0
        currHr = 0
        hrList.clear()
        timerTaskTraining = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    countDown--
                    logi(TAG, "startTraining countDown $countDown")
                    countDownTraining.postValue(countDown)
                    if (countDown % 10L == 5L) {
                        val instance = this@TrainingUtility
                        post {
                            CareRingManager.get().healthApi().getSkinTemperature {
                                loge(TAG, "getSkinTemperature $it")
                                instance.ftc = if (instance.ftc != 0.0) {
                                    instance.ftc.plus(it).div(2.toDouble()).round()
                                } else {
                                    it
                                }
                            }
                        }
                    }
                    if (countDown <= 0L) {
                        val next = nextTraining
                        cancelTraining()
                        // The lowestHr slot carries averageOrZero of every accepted reading rather
                        // than the minimum, and avgSpo2 is -1 for this type.
                        measureResultLd.postValue(
                            MeasureResult(
                                1,
                                lowestHr = averageOrZero(hrList),
                                ftc = ftc,
                                avgSpo2 = -1
                            )
                        )
                        postDelay({
                            handleNextTraining(next)
                        }, 500L)
                    }
                    when (countDown) {
                        0L, 20L, 40L -> {
                            val timestamp = System.currentTimeMillis()
                            if (currHr.isCorrectHr()) {
                                AppDatabase.singleton.historicalDao?.let { dao ->
                                    val history = Historical(
                                        timestamp,
                                        asSimpleDateFormat().toFormat(timestamp),
                                        AccountSp.singleton.signInAccount,
                                        AccountSp.singleton.bondBleDeviceString,
                                        -1,
                                        currHr,
                                        null,
                                        -1,
                                        -1,
                                        -1,
                                        0.0
                                    )
                                    logi("TrainingUtility hrCountDown $countDown ==> $history")
                                    dao.insert(history)
                                }
                                needRefreshHistoryData = true
                            } else {
                                logi("TrainingUtility hrCountDown $countDown ==> currHr < 50 or currHr > 179.")
                            }
                        }
                        else -> {
                            if (countDown > 0L) logi("TrainingUtility hrCountDown $countDown")
                        }
                    }
                }
            }, 1000, 1000)
        }
        enableOX()
    }

    fun trainingSpo2() {
        loge("TrainingUtility trainingSpo2")
        if (isTrainingRequested) {
            nextTraining = 2
            loge("wait training $process finish")
            return
        }
        isTrainingRequested = true
        process = processTakeSpo
        countDown = 20L
        // Only avgSpo2 is cleared, so the listener's maximum starts from this session's first
        // reading.
        avgSpo2 = null
        timerTaskTraining = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    countDown--
                    logi(TAG, "startTraining countDown $countDown")
                    countDownTraining.postValue(countDown)
                    if (countDown % 10L == 5L) {
                        val instance = this@TrainingUtility
                        post {
                            CareRingManager.get().healthApi().getSkinTemperature {
                                loge(TAG, "getSkinTemperature $it")
                                instance.ftc = if (instance.ftc != 0.0) {
                                    instance.ftc.plus(it).div(2.toDouble()).round()
                                } else {
                                    it
                                }
                            }
                        }
                    }
                    if (countDown <= 0L) {
                        val next = nextTraining
                        cancelTraining()
                        // For this type, avgSpo2 can still be null if no reading arrived, and
                        // lowestHr is -1.
                        measureResultLd.postValue(MeasureResult(2, avgSpo2 = avgSpo2, ftc = ftc, lowestHr = -1))
                        postDelay({
                            handleNextTraining(next)
                        }, 500L)
                    }
                }
            }, 1000, 1000)
        }
        // process is processTakeSpo here, so measureBloodOxygen is started with false as its
        // second argument.
        enableOX()
    }

    fun cancelTraining() {
        loge("TrainingUtility cancelTraining")
        removeAllHandlers()
        // The listener is removed only if a timer existed, so with no session running this only
        // resets the flags.
        timerTaskTraining?.let {
            disableOX()
            it.cancel()
        }
        timerTaskTraining = null
        isTrainingRequested = false
        // Drops any queued request; the completion paths read nextTraining before calling this.
        nextTraining = -1
    }

    private fun handleNextTraining(next: Int) {
        GLog.i(TAG, "handle next training $next")
        // -1 and 0 mean nothing is queued.
        if (next <= 0) return
        when (next) {
            1 -> trainingHr()
            2 -> trainingSpo2()
            else -> {
                GLog.i(TAG, "unknown training $next")
            }
        }
    }

    /**
     * Each call replaces the previous listener with a new one and then starts the ring's
     * blood-oxygen measurement. The listener reads process when each result arrives, not when it
     * is registered.
     */
    private fun enableOX() {
        val healthApi: HealthApi = CareRingManager.get().healthApi()
        healthApi.setOnBloodOxygenMeasurementListener(object : OnBloodOxygenMeasurementListener {
            override fun onMeasurementStart() {
            }

            override fun onMeasurementEnd() {
            }

            override fun onIrRawData(data: Int) {

            }

            override fun onRedRawData(data: Int) {
            }

            override fun onMeasurementResult(result: BoMeasureResult) {
                when (process) {
                    processTakeHr -> {
                        loge(TAG, "onMeasurementResult lowestHr $lowestHr, new heartRate: ${result.heartRate}")
                        // Readings outside 50..179 are ignored. Example: 72, 65 and 80 give currHr
                        // 80, lowestHr 65 and hrList [72, 65, 80].
                        if (result.heartRate in 50..179) {
                            currHr = result.heartRate
                            lowestHr = if (lowestHr < 50) {
                                result.heartRate
                            } else {
                                min(lowestHr, result.heartRate)
                            }
                            hrList.add(result.heartRate)
                        }
                    }
                    processTakeSpo -> {
                        loge(TAG, "onMeasurementResult spo2 ${result.spo2}")
                        // Keeps the running maximum, clamped to 100. Example: null, then 96, 98
                        // and 97 give 98; a reading of 101 would give 100.
                        avgSpo2 = avgSpo2.let {
                            if (it != null) {
                                max(it, result.spo2)
                            } else {
                                result.spo2
                            }
                        }.let {
                            if (it > 100) 100 else it
                        }
                    }
                }
            }
        })
        // The second argument is true only in the heart-rate phase; the result callback only logs.
        healthApi.measureBloodOxygen(true, process == processTakeHr) {
            loge("measureBloodOxygen: result: $it")
        }
    }

    private fun disableOX() {
        val healthApi: HealthApi = CareRingManager.get().healthApi()
        // Clearing the listener stops results from changing state; measureBloodOxygen is not
        // called here.
        healthApi.setOnBloodOxygenMeasurementListener(null)
    }

}
