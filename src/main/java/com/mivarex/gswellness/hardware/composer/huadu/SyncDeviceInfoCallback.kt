/*
 * Turns the service's device-info report into a DeviceInfo, resumes the waiting coroutine with it
 * and unregisters under callbackKey. Nothing is filtered, so the first onGetDeviceInfo call
 * completes the request.
 */
package com.mivarex.gswellness.hardware.composer.huadu

import com.mivarex.gswellness.hardware.composer.huadu.adapter.HDServiceCallbackAdapter
import com.mivarex.gswellness.hardware.composer.model.DeviceInfo

import kotlinx.coroutines.CancellableContinuation

class SyncDeviceInfoCallback(
    private val continuation: CancellableContinuation<DeviceInfo>,
    private val sdk: HuaDuSDKImpl, private val callbackKey: String
) : HDServiceCallbackAdapter() {
    override fun onGetDeviceInfo(
        hardWare: Int,
        macAddr: String,
        softWare: String,
        hardWareCode: String,
        softWareCode: Int
    ) {
        // The hardware number becomes firmwareVersion as text, and the software string becomes
        // vendorCode. The hardware code becomes productCode, and the software code number becomes
        // crcResult as text. serialNumber is left empty.
        val deviceInfo = DeviceInfo(
            firmwareVersion = hardWare.toString(),
            macAddress = macAddr,
            serialNumber = "",
            vendorCode = softWare,
            productCode = hardWareCode,
            crcResult = softWareCode.toString()
        )
        if (continuation.isActive) {
            continuation.resume(deviceInfo) {
                sdk.mServiceCallback.unregisterServiceCallback(callbackKey)
            }
        }
        sdk.mServiceCallback.unregisterServiceCallback(callbackKey)
    }
}
