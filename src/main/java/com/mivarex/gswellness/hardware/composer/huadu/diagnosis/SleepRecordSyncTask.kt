/*
 * Pulls step and sleep samples from the band one day at a time, counting down from diffDays to day
 * 0, and posts each day's batch through HuaduNotificationPoster. startSync registers the task with
 * the shared HDServiceCallbackImpl and then requests the first day. onGetDataByDay fills two
 * lists, and each onGetDataByDayEnd flushes them and either requests the next lower day or
 * finishes. A disconnect ends the sync early as incomplete, and endSync unregisters the key before
 * calling onTaskFinish with the completion flag.
 */
package com.mivarex.gswellness.hardware.composer.huadu.diagnosis

import android.util.Log
import com.mivarex.gswellness.hardware.composer.huadu.HDServiceCallbackImpl
import com.mivarex.gswellness.hardware.composer.huadu.HuaduNotificationPoster
import com.mivarex.gswellness.hardware.composer.huadu.RemoteCall
import com.mivarex.gswellness.hardware.composer.huadu.adapter.HDServiceCallbackAdapter
import com.mivarex.gswellness.hardware.composer.huadu.model.HDSleepRecord
import com.mivarex.gswellness.hardware.composer.huadu.model.HDStepRecord
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService
import java.util.UUID

class SleepRecordSyncTask(
    private val mService: IRemoteService?,
    private val mRemoteCall: RemoteCall,
    private val mServiceCallback: HDServiceCallbackImpl,
    private val diffDays: Int,
    private val onTaskFinish: (completed: Boolean) -> Unit
) : HDServiceCallbackAdapter() {
    companion object {
        private val TAG = SleepRecordSyncTask::class.java.simpleName

        /**
         * Shared by every instance; it is set only when a sync runs through day 0, never on a
         * disconnect.
         */
        var lastCompletedTime: Long = 0
    }

    /**
     * The random suffix gives each instance its own registration key in the callback hub.
     */
    private val callbackKey = "sleep-${UUID.randomUUID()}"

    /**
     * Day offset being fetched, counting down to 0; for example, diffDays 2 requests days 2, 1 and
     * 0, three requests in all.
     */
    private var mCurrentSyncDays: Int = -1

    private var sleepList = ArrayList<HDSleepRecord>()
    private var stepList = ArrayList<HDStepRecord>()

    /**
     * Captured once at construction, so any sample stamped later than the moment the task was
     * created is dropped.
     */
    private val now = System.currentTimeMillis()

    init {
        mCurrentSyncDays = diffDays
    }

    fun startSync() {
        Log.e(TAG, "start sync sleep record [$mCurrentSyncDays]")
        mServiceCallback.registerServiceCallback(callbackKey, this)
        syncRemoteData(mCurrentSyncDays)
    }

    private fun syncRemoteData(day: Int) {
        Log.e(TAG, "start sync remote data [${day}]")
        mRemoteCall.callRemoteGetData(mService, 1, day)
    }

    private fun endSync(completed: Boolean) {
        Log.i(TAG, "end sync sleep record [count=${sleepList.size}]")
        if (completed) {
            lastCompletedTime = System.currentTimeMillis()
        }
        mServiceCallback.unregisterServiceCallback(callbackKey)
        onTaskFinish.invoke(completed)
    }

    /**
     * Posts only when the timestamp is positive and the list is non-empty, then swaps in a fresh
     * list instead of clearing, so the posted list is not modified afterwards; otherwise the
     * records stay and go out with the next day's batch.
     */
    private fun notifySleepRecords(timestamp: Long) {
        if (timestamp > 0 && sleepList.isNotEmpty()) {
            HuaduNotificationPoster.instance.onSyncSleepRecord(timestamp, sleepList)
            sleepList = ArrayList()
        } else {
            Log.i(TAG, "sleep records invalid [timestamp=${timestamp}, count=${sleepList.size}]")
        }
    }

    private fun notifyStepRecords(timestamp: Long) {
        if (timestamp > 0 && stepList.isNotEmpty()) {
            HuaduNotificationPoster.instance.onSyncStepRecord(timestamp, stepList)
            stepList = ArrayList()
        } else {
            Log.i(TAG, "step records invalid [timestamp=${timestamp}, count=${stepList.size}]")
        }
    }

    override fun onConnectStateChanged(state: Int) {
        // Only states 0 and 1 count as disconnected; any other state leaves the sync running.
        if (state == 0
            || state == 1) {
            Log.i(TAG, "device disconnected [state=$state], end sync")
            endSync(false)
        }
    }

    // type 1: step data, type 2: sleep data; timestamp is in seconds
    override fun onGetDataByDay(type: Int, timestamp: Long, step: Int, heartrate: Int) {
        // For example, 86400 seconds becomes 86400000 ms, which is then compared with the
        // construction time.
        val millisTime = timestamp * 1000
        if (millisTime > now) {
            Log.i(TAG, "sleep/sport data invalid time [millisTime=$millisTime, type=$type, step=$step]")
            return
        }
        // Step samples with zero steps are skipped, while sleep samples are kept whatever their
        // value, with the step argument stored as the sleep value.
        if (type == 1 && step > 0) {
            stepList.add(HDStepRecord(millisTime, step))
        }
        if (type == 2) {
            sleepList.add(HDSleepRecord(millisTime, step))
        }
    }

    // a day's data is complete: post it, then continue with the next day or finish
    override fun onGetDataByDayEnd(type: Int, timestamp: Long) {
        if (type == 1 || type == 2) {
            Log.e(TAG, "get data by day [${timestamp * 1000}] end [sleep count: ${sleepList.size}, " +
                    "step count: ${stepList.size}]")
            // Both lists are flushed on either type's end marker, using the same day timestamp.
            notifySleepRecords(timestamp * 1000)
            notifyStepRecords(timestamp * 1000)
            // The next day is requested before the counter is updated; once the counter is 0, the
            // sync ends as completed.
            if (mCurrentSyncDays > 0) {
                val nextDay = mCurrentSyncDays - 1
                syncRemoteData(nextDay)
                mCurrentSyncDays = nextDay
            } else {
                endSync(true)
            }
        }
    }

}
