/*
 * Pulls health data from the ring one day at a time and posts each day's records to
 * AizoNotificationPoster. onReceive buffers batches in healthList. onFinish posts the buffer,
 * swaps in a fresh list, then either requests the next day or ends. A run makes diffDays + 1
 * requests, each one day after the last. Ending stores the completion time in the companion and
 * calls onTaskFinish(true).
 */
package com.mivarex.gswellness.hardware.composer.aizo.diagnosis

import android.text.format.DateUtils
import android.util.Log
import com.mivarex.gswellness.hardware.composer.aizo.AizoNotificationPoster
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.bean.HealthDataBean
import com.obdevex.ringsdk.callback.HealthDataCallback
import com.obdevex.ringsdk.util.TimeUtil

class AizoHealthSyncTask(
    val syncHealthTime: Long,
    private val diffDays: Int,
    private val onTaskFinish: (success: Boolean) -> Unit
) {
    companion object {
        private val TAG = AizoHealthSyncTask::class.simpleName
        /**
         * Shared by every instance and set only by a successful end, so it stays 0 until a run
         * completes.
         */
        var lastCompletedTime = 0L
    }

    /**
     * Counts the days left after the current one. The -1 is overwritten in init.
     */
    private var mCurrentSyncDays = -1

    private var healthList = ArrayList<HealthDataBean>()

    init {
        mCurrentSyncDays = diffDays
    }

    fun startSync(time: Long) {
        Log.i(TAG, "start sync health record [$mCurrentSyncDays, $time]")
        ServiceSdkCommandV2.getHealthData(time, object : HealthDataCallback {
            override fun onFinish(start: Long) {
                Log.i(TAG, "数据结束，时间:${TimeUtil.getTimeStr2(start)}")
                // Posting before the next request keeps each day's records in their own
                // notification.
                notifyHealthRecords(time)

                // Sync the remaining days one after another, a day later each time
                if (mCurrentSyncDays > 0) {
                    mCurrentSyncDays -= 1
                    // The next request is started from inside the callback. For example, diffDays
                    // 2 with start T fetches T, T+1d and T+2d, then ends.
                    startSync(time + DateUtils.DAY_IN_MILLIS)
                } else {
                    endSync(true)
                }
            }

            override fun onReceive(healthDataBeans: MutableList<HealthDataBean>) {
                Log.i(
                    TAG,
                    "健康数据每一包获取到的大小：data:" + healthDataBeans.size
                )
                healthDataBeans.forEach { bean ->
                    Log.i(TAG, "健康数据data: $bean")
                }
                healthList.addAll(healthDataBeans)
            }
        })
    }

    private fun endSync(ok: Boolean) {
        Log.i(TAG, "end sync health record [count=${healthList.size}]")
        if (ok) {
            lastCompletedTime = System.currentTimeMillis()
        }
        onTaskFinish(ok)
    }

    private fun notifyHealthRecords(timestamp: Long) {
        Log.i(TAG, "notify health record [timestamp=$timestamp, count=${healthList.size}]")
        // A timestamp of 0 or less discards the buffered records without posting them.
        if (timestamp > 0) {
            AizoNotificationPoster.instance.onSyncHealthRecord(timestamp, healthList)
        }
        // Swapping in a new list, rather than clearing the old one, leaves the list already handed
        // to the poster untouched.
        healthList = ArrayList()
    }

}
