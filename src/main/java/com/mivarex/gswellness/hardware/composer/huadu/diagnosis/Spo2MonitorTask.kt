/*
 * Collects blood-oxygen readings while registered for device callbacks and reports their average
 * as a TrainingResult. startMonitor only registers the task. The monitor ends when the sensor
 * reports type 2 with state 0, or when run() executes through the Runnable interface, and that
 * timeout path first switches off the blood measurement. A disconnect instead switches it off,
 * unregisters and sends a result of -1 and 0.0 without averaging.
 */
package com.mivarex.gswellness.hardware.composer.huadu.diagnosis

import android.util.Log
import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.hardware.composer.huadu.HDServiceCallbackImpl
import com.mivarex.gswellness.hardware.composer.huadu.RemoteCall
import com.mivarex.gswellness.hardware.composer.huadu.adapter.HDServiceCallbackAdapter
import com.mivarex.gswellness.hardware.composer.model.TrainingResult
import com.mivarex.gswellness.hardware.composer.utils.TaskExecutor
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService
import java.util.UUID

class Spo2MonitorTask(
    private val mService: IRemoteService?,
    private val mRemoteCall: RemoteCall,
    private val mServiceCallback: HDServiceCallbackImpl
) : HDServiceCallbackAdapter(), Runnable {
    private val TAG = Spo2MonitorTask::class.java.simpleName

    /**
     * Each instance registers under its own random token.
     */
    private val callbackToken = UUID.randomUUID().toString()

    private val oxygenList = ArrayList<Int>()

    fun startMonitor() {
        mServiceCallback.registerServiceCallback(callbackToken, this)
    }

    private fun endMonitor(timeout: Boolean) {
        Log.i(TAG, "endMonitor timeout=$timeout")
        if (timeout) {
            closeBloodPressure()
        }
        mServiceCallback.unregisterServiceCallback(callbackToken)

        // With no readings the average stays 0.0; readings 97, 98 and 96 give 97.0.
        var average = 0.0
        if (oxygenList.size > 0) {
            average = oxygenList.average()
        }
        Log.i(TAG, "endMonitor average=$average")
        // Only the first argument differs from the disconnect result: 0 here, -1 there.
        val result = TrainingResult(0, 2, average)
        HwDispatcher.instance().notificationSender().trainingResultNotification(result)
    }

    private fun closeBloodPressure() {
        val res = mRemoteCall.callRemoteOpenBlood(mService, false)
        Log.i(TAG, "closeBloodTraining res=$res")
    }

    override fun onConnectStateChanged(state: Int) {
        if (state == 0
            || state == 1) {
            // Removes this runnable from TaskExecutor before reporting the failed result.
            TaskExecutor.removeTask(this)
            closeBloodPressure()
            mServiceCallback.unregisterServiceCallback(callbackToken)
            val result = TrainingResult(
                -1,
                2,
                0.0
            )
            HwDispatcher.instance().notificationSender().trainingResultNotification(result)
        }
    }

    override fun onSensorStateChange(type: Int, state: Int) {
        if (type == 2 && state == 0) {
            // This path passes timeout false, so closeBloodPressure is not called.
            TaskExecutor.removeTask(this)
            endMonitor(false)
        }
    }

    override fun onReceiveSensorData(
        heartrate: Int, systolicPressure: Int, diastolicPressure: Int,
        oxygen: Int, fatigueValue: Int) {
        // Non-positive readings are ignored so they cannot pull the average down.
        if (oxygen > 0) {
            oxygenList.add(oxygen)
        }
    }

    override fun run() {
        endMonitor(true)
    }

}
