/*
 * Turns the service's photo-mode reply into a suspended Boolean. The first onSetPhontMode call
 * resumes with true when flag is 1 and with false for any other value, such as 0 or 2. It then
 * removes this callback from mServiceCallback under callbackKey.
 */
package com.mivarex.gswellness.hardware.composer.huadu

import com.mivarex.gswellness.hardware.composer.huadu.adapter.HDServiceCallbackAdapter

import kotlinx.coroutines.CancellableContinuation

class SetPhotoModeCallback(
    private val continuation: CancellableContinuation<Boolean>,
    private val sdk: HuaDuSDKImpl, private val callbackKey: String
) : HDServiceCallbackAdapter() {
    override fun onSetPhontMode(flag: Int) {
        if (continuation.isActive) {
            if (flag == 1) {
                // The cancellation lambda unregisters if the coroutine is cancelled during the
                // resume; the call after the if covers every other case.
                continuation.resume(true) {
                    sdk.mServiceCallback.unregisterServiceCallback(callbackKey)
                }
            } else {
                continuation.resume(false) {
                    sdk.mServiceCallback.unregisterServiceCallback(callbackKey)
                }
            }
        }
        sdk.mServiceCallback.unregisterServiceCallback(callbackKey)
    }
}
