/*
 * Reports to the callback whether a result arrived.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.callback.BCallback

internal class BloodGluHelperStopResult(
    private val callback: BCallback,
    private val result: ByteArray?,
) : () -> Unit {
    override fun invoke() {
        notifyResult()
    }

    private fun notifyResult() {
        // Only null means failure, so an empty byte array still reports success.
        val success = result != null
        callback.result(success)
    }

}
