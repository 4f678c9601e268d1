/*
 * Receives OTA start, errors, connection status, progress with a message, and success.
 */
package com.obdevex.ringsdk.ota

interface OtaListener {
    fun otaStart()

    fun onError(errorInt: Int)

    fun connectStatus(connect: Int)

    fun onProgress(progress: Int, msg: String)

    fun otaSuccess()
}
