/*
 * Reports firmware update progress, a failure code or success.
 */
package com.obdevex.ringsdk.callback

interface DeviceOtaResultCallback {
    fun onFail(code: Int)

    fun onProgress(progress: Int)

    fun onSuccess()
}
