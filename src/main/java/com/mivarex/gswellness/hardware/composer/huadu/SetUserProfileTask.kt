/*
 * Function object that completes a user-profile write. It resumes the waiting coroutine with the
 * reported Boolean and removes the callback registered under the fixed key "set_user", in both the
 * cancelled and the normal path.
 */
package com.mivarex.gswellness.hardware.composer.huadu

import kotlinx.coroutines.CancellableContinuation

class SetUserProfileTask(
    private val continuation: CancellableContinuation<Boolean>,
    private val sdk: HuaDuSDKImpl
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        if (continuation.isActive) {
            continuation.resume(value) {
                sdk.mServiceCallback.unregisterServiceCallback("set_user")
            }
        }
        sdk.mServiceCallback.unregisterServiceCallback("set_user")
    }
}
