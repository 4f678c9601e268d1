/*
 * Reacts to the ring SDK's connection events. Each event replaces the shared mDeviceState on the
 * AizoSDKImpl and then pushes that same object to the dispatcher's notification sender. On connect
 * it also reports the stored device name and the MAC to the service SDK, and asks for connection
 * priority if that call reports success. After that, on the main thread, it syncs the band's state
 * and sets the heart-rate measuring interval.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import android.util.Log
import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.hardware.composer.control.HwPersistence
import com.mivarex.gswellness.hardware.composer.model.DeviceState
import com.mivarex.gswellness.hardware.composer.utils.launchMain
import com.obdevex.aizo.sdk.callback.AizoDeviceConnectCallback
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.ext.logIx

class ConnectCallback(private val sdk: AizoSDKImpl) : AizoDeviceConnectCallback {
    override fun connect() {
        Log.i(AizoSDKImpl.TAG, "device connect")
        "蓝牙回调已经连接".logIx()
        // The name falls back to an empty string when none is stored; DeviceManager.mac must
        // already be set, or the !! throws.
        ServiceSdkCommandV2.notifyBoundDevice(
                HwPersistence.instance().decodeString("connect_device_name") ?: "",
                DeviceManager.mac!!,
                object : BCallback {
                    override fun result(r: Boolean) {
                        if (r) {
                            ServiceSdkCommandV2.requestConnectionPriority()
                            "notifyBoundDevice true".logIx()
                        }
                    }
                })
        // The field is assigned before notifying, so listeners and later readers of mDeviceState
        // see the same object.
        sdk.mDeviceState = DeviceState(
                -1,
                0,
                -2
        )
        HwDispatcher.instance().notificationSender()
                .onDeviceStateChanged(sdk.mDeviceState!!)

        launchMain {
            with(sdk) {
                //同步手环的状态信息
                syncDeviceState()

                //设置心率测量的时间
                val time = HwPersistence.instance()
                        .decodeInt("hr_monitor_time")
                // A stored value of zero or less is replaced with 120. For example, stored 0 gives
                // 120 and stored 60 gives 60.
                sdk.setHrMeasureTime(if (time <= 0) 120 else time)
            }
        }
    }

    override fun disconnect() {
        Log.i(AizoSDKImpl.TAG, "device disconnect")
        sdk.mDeviceState = DeviceState(
                -3,
                0,
                -7
        )
        HwDispatcher.instance().notificationSender()
                .onDeviceStateChanged(sdk.mDeviceState!!)
    }

    override fun connectError(throwable: Throwable, state: Int) {
        Log.i(AizoSDKImpl.TAG, "device connect error $state", throwable)
        // Unlike disconnect, the third code here is the SDK's own error state.
        sdk.mDeviceState = DeviceState(
                -3,
                0,
                state
        )
        HwDispatcher.instance().notificationSender()
                .onDeviceStateChanged(sdk.mDeviceState!!)
    }
}
