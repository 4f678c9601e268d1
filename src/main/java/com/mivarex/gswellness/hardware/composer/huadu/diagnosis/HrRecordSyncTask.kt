/*
 * Pulls heart-rate history from the device one day at a time and posts each day's records.
 * startSync registers this object under a key unique to the instance and requests day diffDays
 * with data type 2. Type 3 samples then fill hrList, and each type 3 end callback posts the list
 * and requests the next lower day until day 0 is done. The task finishes either by completing day
 * 0 or by a disconnect; either way it unregisters and reports success or failure through
 * onTaskFinish.
 */
package com.mivarex.gswellness.hardware.composer.huadu.diagnosis

import android.util.Log
import com.mivarex.gswellness.hardware.composer.huadu.HDServiceCallbackImpl
import com.mivarex.gswellness.hardware.composer.huadu.HuaduNotificationPoster
import com.mivarex.gswellness.hardware.composer.huadu.RemoteCall
import com.mivarex.gswellness.hardware.composer.huadu.adapter.HDServiceCallbackAdapter
import com.mivarex.gswellness.hardware.composer.huadu.model.HDHrRecord
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService
import java.util.UUID

/**
 * Syncs heart-rate records day by day,
 * starting at diffDays and counting down to 0.
 */
class HrRecordSyncTask(
    private val mService: IRemoteService?,
    private val mRemoteCall: RemoteCall,
    private val mServiceCallback: HDServiceCallbackImpl,
    private val diffDays: Int,
    private val onTaskFinish: (Boolean) -> Unit
): HDServiceCallbackAdapter() {
    companion object {
        private val TAG = HrRecordSyncTask::class.simpleName
        /**
         * Shared by all instances and set only when a sync gets through day 0; a failed sync
         * leaves it unchanged.
         */
        var lastCompletedTime = 0L
    }
    private val callbackKey = "hr-" + UUID.randomUUID().toString()

    private var mCurrentSyncDays = -1

    private var hrList = arrayListOf<HDHrRecord>()

    init {
        mCurrentSyncDays = diffDays
    }

    /**
     * Captured once at construction, so onGetDataByDay drops any sample stamped after the task was
     * created.
     */
    private val now = System.currentTimeMillis()

    fun startSync() {
        Log.e(TAG, "start sync hr record [$mCurrentSyncDays]")
        mServiceCallback.registerServiceCallback(callbackKey, this)
        syncRemoteData(mCurrentSyncDays)
    }

    private fun syncRemoteData(day: Int) {
        Log.e(TAG, "start sync remote data [$day]")
        mRemoteCall.callRemoteGetData(
            mService,
            2,
            day
        )
    }

    private fun endSync(completed: Boolean) {
        Log.i(TAG, "end sync hr record [count=${hrList.size}]")
        if (completed) {
            lastCompletedTime = System.currentTimeMillis()
        }
        mServiceCallback.unregisterServiceCallback(callbackKey)
        onTaskFinish(completed)
    }

    private fun notifyHrRecords(timestamp: Long) {
        if (timestamp <= 0 || hrList.isEmpty()) {
            Log.i(TAG, "hr records invalid [timestamp=$timestamp, count=${hrList.size}]")
            return
        }
        HuaduNotificationPoster.instance.onSyncHrRecord(timestamp, hrList)
        // A new list is assigned instead of clearing the old one, so the list just handed to the
        // poster is not emptied as later days arrive.
        hrList = arrayListOf()
    }

    override fun onConnectStateChanged(state: Int) {
        if (state == 0 || state == 1) {
            Log.i(TAG, "device disconnected [state=$state], end sync")
            endSync(false)
        }
    }

    override fun onGetDataByDay(type: Int, timestamp: Long, step: Int, heartrate: Int) {
        // The timestamp arrives in seconds: 60 becomes 60000 ms, which is the value compared with
        // now and stored.
        val millisTime = timestamp * 1000
        if (millisTime > now) {
            Log.i(TAG, "hr data invalid time [millisTime=$millisTime, heartrate=$heartrate]")
            return
        }
        when (type) {
            3 -> {
                if (heartrate > 0) {
                    hrList.add(HDHrRecord(timestamp = millisTime, heartrate = heartrate))
                }
            }
        }
    }

    override fun onGetDataByDayEnd(type: Int, timestamp: Long) {
        when (type) {
            3 -> {
                Log.e(TAG, "get data by day [${timestamp * 1000}] end [count=${hrList.size}]")
                this@HrRecordSyncTask.notifyHrRecords(timestamp * 1000)
                // The count goes down: diffDays 2 requests days 2, 1 and 0, and the end of day 0
                // finishes with success. A diffDays of 0 or below finishes after the first day.
                if (mCurrentSyncDays > 0) {
                    mCurrentSyncDays --
                    this@HrRecordSyncTask.syncRemoteData(mCurrentSyncDays)
                } else {
                    endSync(true)
                }
            }
        }
    }
}
