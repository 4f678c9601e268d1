/*
 * Collects one round of temperature history from the remote device service and hands it on when
 * done. startSync registers this object as a callback before sending the request, so no early
 * reply is lost; records arrive through onGetDataByDay and build up in tempList. Either
 * onGetDataByDayEnd for the same type or a connection state of 0 or 1 calls endSync, which
 * unregisters the key and posts the list with the dateTime given at construction.
 */
package com.mivarex.gswellness.hardware.composer.huadu.diagnosis

import android.util.Log
import com.mivarex.gswellness.hardware.composer.huadu.HDServiceCallbackImpl
import com.mivarex.gswellness.hardware.composer.huadu.HuaduNotificationPoster
import com.mivarex.gswellness.hardware.composer.huadu.RemoteCall
import com.mivarex.gswellness.hardware.composer.huadu.adapter.HDServiceCallbackAdapter
import com.mivarex.gswellness.hardware.composer.huadu.model.HDTempRecord
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService
import java.util.UUID

class TempRecordSyncTask(
        private val mService: IRemoteService?,
        private val mRemoteCall: RemoteCall,
        private val mServiceCallback: HDServiceCallbackImpl,
        private val dateTime: Long
) : HDServiceCallbackAdapter() {

    private val TAG = TempRecordSyncTask::class.simpleName
    /**
     * Random key for each instance, so several tasks can register with the shared callback holder
     * without replacing each other.
     */
    private val callbackKey = UUID.randomUUID().toString()

    // 同步到的数据
    private val tempList = arrayListOf<HDTempRecord>()

    /**
     * 同步体温历史数据的任务
     * @param diffDays 时间范围
     */
    fun startSync(diffDays: Int) {
        Log.e(TAG, "start sync temp record [$diffDays]")
        mServiceCallback.registerServiceCallback(callbackKey, this)
        // 12 为体温数据类型
        mRemoteCall.callRemoteGetData(mService, 12, diffDays)
    }

    /**
     * 同步结束后调用
     */
    private fun endSync() {
        Log.e(TAG, "end sync temp record")
        mServiceCallback.unregisterServiceCallback(callbackKey)
        HuaduNotificationPoster.instance.onSyncTempRecord(dateTime, tempList)
    }

    override fun onConnectStateChanged(state: Int) {
        if (state == 0 || state == 1) {
            Log.e(TAG, "device connect changed [$state]")
            endSync()
        }
    }

    override fun onGetDataByDay(type: Int, timestamp: Long, step: Int, heartrate: Int) {
        if (type == 12) {
            // For this type, the step and heartrate arguments carry skin and body temperature; a
            // value of 300 or more is stored as 0, e.g. step 365 with heartrate 368 gives skinTemp
            // 0 and bodyTemp 368.
            val skinTemp: Int = if (step < 300) {
                step
            } else 0
            val bodyTemp: Int = if (heartrate < 300) {
                heartrate
            } else 0

            // 只要有一个有效的体温就存储
            if (skinTemp > 0 || bodyTemp > 0) {
                // The incoming timestamp is multiplied by 1000 to give the milliseconds
                // HDTempRecord holds.
                tempList.add(HDTempRecord(timestamp * 1000, skinTemp, bodyTemp))
            }
        }
    }

    override fun onGetDataByDayEnd(type: Int, timestamp: Long) {
        if (type == 12) {
            Log.e(TAG, "get data by day end [${tempList.size}]")
            endSync()
        }
    }

}
