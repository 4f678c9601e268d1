/*
 * Walks the band's data one day at a time from diffDays down to 0, collecting type-1 samples with
 * positive step counts into sportList, then calls onTaskFinish. startSync registers a random key
 * and requests day diffDays. Each onGetDataByDayEnd for type 1 or 2 starts a fresh list and either
 * requests the next lower day or, after day 0, ends. A disconnect (state 0 or 1) ends early, and
 * since onTaskFinish takes no argument, the caller cannot tell a finished sync from an interrupted
 * one.
 */
package com.mivarex.gswellness.hardware.composer.huadu.diagnosis

import android.util.Log
import com.mivarex.gswellness.hardware.composer.huadu.HDServiceCallbackImpl
import com.mivarex.gswellness.hardware.composer.huadu.RemoteCall
import com.mivarex.gswellness.hardware.composer.huadu.adapter.HDServiceCallbackAdapter
import com.mivarex.gswellness.hardware.composer.huadu.model.HDSportRecord
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService
import java.util.UUID

class SportRecordSyncTask(
    private val mService: IRemoteService?,
    private val mRemoteCall: RemoteCall,
    private val mServiceCallback: HDServiceCallbackImpl,
    private val diffDays: Int,
    private val onTaskFinish: () -> Unit
) : HDServiceCallbackAdapter() {
    private val TAG = SportRecordSyncTask::class.java.simpleName

    /**
     * Each instance registers under its own key, prefixed "sport-".
     */
    private val callbackKey = "sport-${UUID.randomUUID()}"

    /**
     * Day offset being fetched, counting down to 0.
     */
    private var mCurrentSyncDays: Int = -1

    private var sportList = ArrayList<HDSportRecord>()

    init {
        mCurrentSyncDays = diffDays
    }

    fun startSync() {
        Log.e(TAG, "start sync sport record [$mCurrentSyncDays]")
        mServiceCallback.registerServiceCallback(callbackKey, this)
        syncRemoteData(mCurrentSyncDays)
    }

    private fun syncRemoteData(day: Int) {
        Log.e(TAG, "start sync remote data [${day}]")
        mRemoteCall.callRemoteGetData(mService, 1, day)
    }

    private fun endSync() {
        Log.i(TAG, "end sync record count [${sportList.size}]")
        mServiceCallback.unregisterServiceCallback(callbackKey)
        onTaskFinish.invoke()
    }

    private fun notifySportRecords(timestamp: Long) {
        sportList = ArrayList()
    }

    override fun onConnectStateChanged(state: Int) {
        if (state == 0
            || state == 1) {
            Log.e(TAG, "device disconnected [state=$state], end sync")
            endSync()
        }
    }

    // type 1 carries the step count; timestamp is in seconds
    override fun onGetDataByDay(type: Int, timestamp: Long, step: Int, heartrate: Int) {
        if (type == 1) {
            if (step > 0) {
                // Seconds are converted to ms; unlike the sleep sync, there is no future-time
                // check here.
                sportList.add(HDSportRecord(timestamp * 1000, step))
            }
        }
    }

    override fun onGetDataByDayEnd(type: Int, timestamp: Long) {
        if (type == 1
            || type == 2) {
            Log.e(TAG, "get data by day [${timestamp * 1000}] end [${sportList.size}]")
            notifySportRecords(timestamp * 1000)
            // With diffDays 1, days 1 and 0 are requested, then endSync runs after day 0's end
            // marker.
            if (mCurrentSyncDays > 0) {
                val nextDay = mCurrentSyncDays - 1
                syncRemoteData(nextDay)
                mCurrentSyncDays = nextDay
            } else {
                endSync()
            }
        }
    }


}
