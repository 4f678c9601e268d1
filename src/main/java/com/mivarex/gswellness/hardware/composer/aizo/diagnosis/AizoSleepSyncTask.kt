/*
 * Fetches sleep records from the ring one day at a time and posts each day's batch to
 * AizoNotificationPoster. Each day takes one sleepData callback, which appends, posts, then
 * requests the next day or ends the run. Starting from the time given to startSync, it covers
 * diffDays + 1 days. Ending sets the shared lastCompletedTime and calls onTaskFinish(true).
 */
package com.mivarex.gswellness.hardware.composer.aizo.diagnosis

import android.text.format.DateUtils
import android.util.Log
import com.mivarex.gswellness.hardware.composer.aizo.AizoNotificationPoster
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.bean.SleepRecord
import com.obdevex.ringsdk.callback.SleepDataCallback

class AizoSleepSyncTask(
    val syncSleepTime: Long,
    private val diffDays: Int,
    private val onTaskFinish: (success: Boolean) -> Unit
) {
    companion object {
        private val TAG = AizoSleepSyncTask::class.simpleName
        var lastCompletedTime = 0L
    }

    private var mCurrentSyncDays = -1

    private var sleepList = ArrayList<SleepRecord>()

    init {
        mCurrentSyncDays = diffDays
    }

    fun startSync(time: Long) {
        Log.i(TAG, "start sync sleep record [$mCurrentSyncDays, $time]")
        ServiceSdkCommandV2.getSleepData(time, object : SleepDataCallback {
            override fun sleepData(sleepRecords: MutableList<SleepRecord>) {
                Log.i(TAG, "收到睡眠数据数量 [${sleepRecords.size}]")
                sleepList.addAll(sleepRecords)
                // Posting here, before the next request, keeps days in separate notifications. An
                // empty reply still posts an empty list.
                notifySleepRecords(time)

                // Sync the remaining days one after another, a day later each time
                if (mCurrentSyncDays > 0) {
                    mCurrentSyncDays -= 1
                    // For example, diffDays 1 with start T requests T, then T+1d, then ends.
                    startSync(time + DateUtils.DAY_IN_MILLIS)
                } else {
                    endSync(true)
                }
            }
        })
    }

    private fun endSync(completed: Boolean) {
        Log.i(TAG, "end sync sleep record [completed=$completed]")
        if (completed) {
            lastCompletedTime = System.currentTimeMillis()
        }
        onTaskFinish(completed)
    }

    private fun notifySleepRecords(timestamp: Long) {
        Log.i(TAG, "notify sleep record [timestamp=$timestamp, count=${sleepList.size}]")
        // A non-positive timestamp drops the records unposted, but the next day still proceeds.
        if (timestamp > 0) {
            AizoNotificationPoster.instance.onSyncSleepRecord(timestamp, sleepList)
        }
        sleepList = ArrayList()
    }

}
