/*
 * Runs a timed session on a ring in two stages: a prepare countdown, then a training countdown
 * that collects heart rate, skin temperature and, in 120-second mode, blood oxygen, and ends by
 * posting a MeasureResult. startPrepare ticks once a second and, on reaching zero, calls
 * cancelPrepare and then startTraining from the timer thread. startTraining registers a
 * blood-oxygen listener through enableOX. That listener feeds currHr and lowestHr, or avgSpo2,
 * depending on process. The training timer switches process, samples temperature and stores
 * heart-rate rows, so plain fields are shared between the timer thread and the ring callbacks.
 */
package com.mivarex.my_ring

import androidx.lifecycle.MutableLiveData
import com.mivarex.my_ring.bean.MeasureResult
import com.mivarex.my_ring.db.AppDatabase
import com.mivarex.my_ring.db.Historical
import com.mivarex.my_ring.util.AccountSp
import com.mivarex.my_ring.util.asSimpleDateFormat
import com.mivarex.my_ring.util.isCorrectHr
import com.mivarex.my_ring.util.loge
import com.mivarex.my_ring.util.logi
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
import lib.linktop.carering.api.OnBloodOxygenMeasurementListener

private const val TAG = "MindfulnessViewModel"

class MindfulnessViewModel {

    companion object {
        /**
         * The single shared instance is created on the first get() call, under a synchronized
         * lazy.
         */
        private val instance: MindfulnessViewModel by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { MindfulnessViewModel() }
        fun get() = instance
    }

    /**
     * The listener reads process on every result, so switching it changes how later results are
     * handled.
     */
    private val processTakeSpo = 1
    private var processTakeHr = 0
    private var process = processTakeHr
    /**
     * Both timers count this same field, and startPrepare and startTraining each reload it before
     * scheduling.
     */
    var countDown: Long = 0L
    /**
     * A value below 50 counts as no reading yet, which is why reset sets it to 0.
     */
    var lowestHr = 0
    var currHr = 0
    /**
     * Each new temperature is averaged with the previous value, so later readings weigh more: 36.0
     * then 36.4 gives 36.2, and a following 36.6 gives 36.4.
     */
    var ftc = 0.0
    /**
     * This holds the highest SpO2 seen, capped at 100. It is null when no blood-oxygen phase runs
     * and 0 before the first reading in 120-second mode.
     */
    var avgSpo2: Int? = null
    var mfTs: Long = System.currentTimeMillis()
    var needRefreshHistoryData = false
    var isTrainingRequested = false


    val timerPeriodPrepare = 10L
    val countDownPrepare = MutableLiveData(timerPeriodPrepare)
    val countDownTraining = MutableLiveData<Long>()

    // A 120-second training also measures blood oxygen during its last 60 seconds.
    var timerPeriodTraining = 60L
        set(value) {
            // Nothing happens unless the value changes. LiveData.value is set here, so this setter
            // must run on the main thread.
            if (value != field) {
                hasBoFunc = value == 120L
                avgSpo2 = if (hasBoFunc) 0 else null
                timerPeriodTrainingLd.value = value
                countDownTraining.value = value
                field = value
            }
        }
    val timerPeriodTrainingLd = MutableLiveData(timerPeriodTraining)
    private var hasBoFunc = false

    val prepareTopTip: MutableLiveData<String> = MutableLiveData()

    val measureResultLd = MutableLiveData<MeasureResult>()


    private var timerTaskPrepare: Timer? = null
    private var timerTaskTraining: Timer? = null

    fun stopTraining() {
        cancelTraining()
        cancelPrepare()
    }

    /**
     * Values are posted, so this can be called from any thread, but it does not cancel running
     * timers.
     */
    fun reset() {
        prepareTopTip.postValue(null)
        countDownPrepare.postValue(timerPeriodPrepare)
        countDownTraining.postValue(timerPeriodTraining)
        countDown = 0L
        lowestHr = 0
        currHr = 0
        ftc = 0.0
        avgSpo2 = if (hasBoFunc) 0 else null
    }

    fun startPrepare() {
        countDown = timerPeriodPrepare
        // The first tick comes after one second. A prepare period of 10 therefore reaches zero on
        // the tenth tick.
        timerTaskPrepare = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    countDown--
                    logi(TAG, "startPrepare countDown $countDown")
                    countDownPrepare.postValue(countDown)
                    if (countDown <= 0) {
                        cancelPrepare()
                        startTraining()
                    }
                }
            }, 1000L, 1000L)
        }
    }

    fun cancelPrepare() {
        loge("$TAG cancelPrepare")
        removeAllHandlers()
        timerTaskPrepare?.cancel()
        timerTaskPrepare = null
    }

    fun startTraining() {
        loge("$TAG startTraining")

        isTrainingRequested = true
        process = processTakeHr
        countDown = timerPeriodTraining
        timerTaskTraining = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    countDown--
                    logi(TAG, "startTraining countDown $countDown")
                    countDownTraining.postValue(countDown)

                    val mod10 = countDown % 10
                    // Temperature is sampled whenever the countdown ends in 5. In 60-second mode
                    // that is 55, 45 and so on down to 5, six reads. In 120-second mode the reads
                    // run only from 115 to 65, so none fall in the blood-oxygen phase.
                    if (if (hasBoFunc) countDown > 60 && mod10 == 5L else mod10 == 5L) {
                        post {
                            CareRingManager.get().healthApi().getSkinTemperature {
                                loge(TAG, "getSkinTemperature $it")
                                ftc =
                                    if (ftc != 0.0) ((ftc + it) / 2).round() else it
                            }
                        }
                    }

                    // At 60 seconds left, the listener is removed and process switches to SpO2.
                    // enableOX re-registers half a second later, now with the heart-rate flag
                    // false.
                    if (hasBoFunc && countDown == 60L) {
                        post { disableOX() }
                        process = processTakeSpo
                        postDelay({ enableOX() }, 500L)
                    }

                    // The result is posted here, but the rest of this tick still runs, so the
                    // heart-rate save for hrCountDown 0 still happens.
                    if (countDown <= 0) {
                        cancelTraining()
                        measureResultLd.postValue(MeasureResult(lowestHr, 0, ftc, avgSpo2))
                    }

                    // This maps both modes onto the heart-rate phase. In 120-second mode,
                    // countdowns of 100, 80 and 60 give 40, 20 and 0.
                    val hrCountDown = if (hasBoFunc) countDown - 60 else countDown
                    if (hrCountDown == 0L || hrCountDown == 20L || hrCountDown == 40L) {
                        val ts = System.currentTimeMillis()
                        // Each of the three save points stores the latest currHr, and only if it
                        // is valid.
                        if (currHr.isCorrectHr()) {
                            AppDatabase.singleton.historicalDao?.let {
                                val historical = Historical(
                                    ts,
                                    asSimpleDateFormat().toFormat(ts),
                                    AccountSp.singleton.signInAccount,
                                    AccountSp.singleton.bondBleDeviceString,
                                    -1,
                                    currHr,
                                    null,
                                    -1, -1, -1,
                                    0.0
                                )
                                logi("$TAG hrCountDown $hrCountDown ==> $historical")
                                it.insert(historical)
                            }
                            // This flag is set for any valid reading, even when no DAO is
                            // available.
                            needRefreshHistoryData = true
                        } else {
                            logi("$TAG hrCountDown $hrCountDown ==> currHr < 50 or currHr > 179.")
                        }
                    } else if (hrCountDown > 0) {
                        logi("$TAG hrCountDown $hrCountDown")
                    }
                }
            }, 1000L, 1000L)
        }
        // The first registration happens with process set to processTakeHr.
        enableOX()
    }

    fun cancelTraining() {
        loge("$TAG cancelTraining")
        removeAllHandlers()
        // The listener is cleared only when a training timer exists.
        timerTaskTraining?.run {
            disableOX()
            cancel()
        }
        timerTaskTraining = null
        isTrainingRequested = false
    }

    private fun enableOX() {
        val api = CareRingManager.get().healthApi()
        api.setOnBloodOxygenMeasurementListener(object :
            OnBloodOxygenMeasurementListener {
            override fun onMeasurementStart() {}
            override fun onMeasurementEnd() {}
            override fun onRedRawData(data: Int) {}
            override fun onIrRawData(data: Int) {}
            override fun onMeasurementResult(result: BoMeasureResult) {
                when (process) {
                    processTakeHr -> {
                        loge(TAG, "onMeasurementResult lowestHr $lowestHr, new heartRate: ${result.heartRate}")
                        // Readings outside 50..179 are ignored, so currHr keeps its last valid
                        // value.
                        if (result.heartRate in 50..179) {
                            currHr = result.heartRate
                            // For example, with lowestHr at 0, a reading of 72 gives 72, then 65
                            // gives 65, and a later 80 leaves it at 65.
                            lowestHr =
                                if (lowestHr < 50) result.heartRate else min(lowestHr, result.heartRate)
                        }
                    }
                    processTakeSpo -> {

                        loge(TAG, "onMeasurementResult spo2 ${result.spo2}")
                        // Starting from 0, readings of 96, 98 and 97 leave 98, and any result
                        // above 100 is stored as 100.
                        avgSpo2 = (avgSpo2?.let { max(it, result.spo2) } ?: result.spo2).let {
                            if (it > 100) {
                                100
                            } else {
                                it
                            }
                        }
                    }
                }
            }
        })
        // The second argument is true only during the heart-rate phase, and the callback only
        // logs.
        api.measureBloodOxygen(true, process == processTakeHr) {
            loge("measureBloodOxygen: result: $it")
        }
    }

    private fun disableOX() {
        // Once the listener is cleared, later ring results are dropped until enableOX registers
        // again.
        CareRingManager.get().healthApi().setOnBloodOxygenMeasurementListener(null)
    }

}
