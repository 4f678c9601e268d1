/*
 * Turns a possibly absent UserUpdate into one boolean for the callback.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.UserUpdate
import com.obdevex.ringsdk.callback.BCallback

internal class BloodGluHelperUpdateResult(
    private val callback: BCallback,
    private val update: UserUpdate?,
) : () -> Unit {
    override fun invoke() {
        notifyResult()
    }

    private fun notifyResult() {
        // The result is false when the update or its status is null, or when success is false or
        // null.
        val success = update != null && update.status?.success == true
        callback.result(success)
    }

}
