/*
 * Polls the connected device for current step data every five seconds, after a five-second initial
 * delay, and passes each reply to the dispatcher's notification sender as a DailySportData.
 * startJob replaces any running timer and stopJob cancels it. A tick is skipped while the device
 * is disconnected, the app is in the background, or an earlier request is still pending and under
 * fifteen seconds old.
 */
package com.mivarex.gswellness.hardware.composer.aizo.diagnosis

import android.util.Log
import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.hardware.composer.model.DailySportData
import com.blankj.utilcode.util.AppUtils
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.DeviceManager
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt

class AizoStepSyncJob {

    companion object {
        private val TAG = AizoStepSyncJob::class.simpleName
        private const val PERIODIC_TIME = 5000L
        private const val SYNC_TIMEOUT = 15000L
    }

    private var sportTimer: Timer? = null

    /**
     * Set when a request is sent and cleared only in the reply callback, so it is shared between
     * the timer thread and the callback.
     */
    private var mDeviceSyncing = false

    private var mLastSyncTime = 0L

    fun deInitialize() {

    }

    fun startJob() {
        Log.i(TAG, "start job")
        // Cancelling first means a repeated startJob leaves only one timer running.
        sportTimer?.cancel()
        sportTimer = Timer("AizoStepSyncJob")
        sportTimer?.schedule(object : TimerTask() {
            override fun run() {
                getCurStepData()
            }
        }, PERIODIC_TIME, PERIODIC_TIME)
    }

    private fun getCurStepData() {
        Log.i(TAG, "get cur step data")
        if (!DeviceManager.isConnect()) {
            Log.i(TAG, "cur step data failed for device disconnected")
            return
        }

        if (!AppUtils.isAppForeground()) {
            Log.i(TAG, "app on background, pass")
            return
        }

        // Skip while a previous request is still pending and has not timed out
        val newTime = System.currentTimeMillis()
        // Example: a request sent at t=0 never gets a reply, so the ticks at 5s and 10s are
        // skipped and the tick at 15s sends again.
        if (mDeviceSyncing && newTime - mLastSyncTime < SYNC_TIMEOUT) {
            Log.i(TAG, "last sync has not timeout")
            return
        }

        mDeviceSyncing = true
        mLastSyncTime = newTime

        ServiceSdkCommandV2.getStepData { step, kcal, distance ->
            Log.i(TAG, "step data [$step, $kcal, $distance]")
            // The request time, not the reply time, is stored. Distance is scaled down by 100 and
            // calories are rounded to a whole number.
            val data = DailySportData(newTime, step, distance / 100, kcal.roundToInt())
            HwDispatcher.instance().notificationSender().onSportDataUpdate(data)
            mDeviceSyncing = false
        }
    }

    fun stopJob() {
        Log.i(TAG, "stop job")
        sportTimer?.cancel()
        sportTimer = null
    }

}
