/*
 * Polls the connected device for current sport data every five seconds. After initialize registers
 * it, the job starts a Timer when the connection state becomes 2 and cancels it on any other
 * state. Each tick asks for data unless a report arrived within the last four seconds, and every
 * onGetCurSportData callback refreshes that report time.
 */
package com.mivarex.gswellness.hardware.composer.huadu.diagnosis

import com.mivarex.gswellness.hardware.composer.huadu.HDServiceCallbackImpl
import com.mivarex.gswellness.hardware.composer.huadu.RemoteCall
import com.mivarex.gswellness.hardware.composer.huadu.adapter.HDServiceCallbackAdapter
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService
import java.util.Timer
import java.util.TimerTask

class BackgroundSyncJob(
    private val mService: IRemoteService?,
    private val mRemoteCall: RemoteCall
): HDServiceCallbackAdapter() {
    companion object {
        private val TAG = BackgroundSyncJob::class.simpleName
        private const val CALLBACK_KEY = "background_sync_job"
        private const val PERIODIC_TIME = 5000L
    }

    private var sportTimer: Timer? = null

    private var lastReportTime: Long = 0

    fun initialize(serviceCallback: HDServiceCallbackImpl) {
        serviceCallback.registerServiceCallback(CALLBACK_KEY, this)
    }

    private fun startJob() {
        // Cancelling first keeps a repeated state 2 from leaving two timers running. A cancelled
        // Timer cannot be scheduled again, so a new instance is created each time.
        sportTimer?.cancel()
        sportTimer = Timer("BackgroundSyncJob")
        sportTimer?.schedule(object: TimerTask() {
            override fun run() {
                getCurSportData()
            }
        }, PERIODIC_TIME, PERIODIC_TIME)
    }

    /**
     * The threshold is 5000 - 1000 = 4000 ms. With a report at 0 and a tick at 3500, the request
     * is skipped; a tick at 4200 sends it. While lastReportTime is still 0, the first tick always
     * sends.
     */
    private fun getCurSportData() {
        val now = System.currentTimeMillis()
        // skip the request if the device reported sport data recently
        if (now - lastReportTime < PERIODIC_TIME - 1000L ) {
            return
        } else {
            mRemoteCall.callGetCurSportData(mService)
        }
    }

    private fun stopJob() {
        sportTimer?.cancel()
        sportTimer = null
    }

    override fun onConnectStateChanged(state: Int) {
        // 2: device connected
        if (state == 2) {
            startJob()
        } else {
            stopJob()
        }
    }

    override fun onGetCurSportData(
        type: Int,
        timestamp: Long,
        step: Int,
        distance: Int,
        cal: Int,
        cursleeptime: Int,
        totalrunningtime: Int,
        steptime: Int
    ) {
        // This is the only write to lastReportTime, so any sport report, polled or not, postpones
        // the next request.
        lastReportTime = System.currentTimeMillis()
    }

    fun deInitialize(serviceCallback: HDServiceCallbackImpl) {
        serviceCallback.unregisterServiceCallback(CALLBACK_KEY)
    }
}
