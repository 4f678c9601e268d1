/*
 * Function object invoked with the service-connection result. It logs the value, resumes the
 * waiting coroutine with it and sets the SDK's serviceConnectCallback to null, both on
 * cancellation and afterwards.
 */
package com.mivarex.gswellness.hardware.composer.huadu

import android.util.Log

import kotlinx.coroutines.CancellableContinuation

class WaitServiceConnectTask(
    private val continuation: CancellableContinuation<Boolean>,
    private val sdk: HuaDuSDKImpl
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        Log.i(HuaDuSDKImpl.TAG, "service callback value = $value")
        if (continuation.isActive) {
            continuation.resume(value) {
                sdk.serviceConnectCallback = null
            }
        }
        sdk.serviceConnectCallback = null
    }
}
