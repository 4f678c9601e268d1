/*
 * Reports failure to the callback by always passing false, whatever triggered the invocation.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.callback.BCallback

private class BloodGluHelperUpdateFailure1(
    private val callback: BCallback,
) : () -> Unit {
    override fun invoke() {
        notifyFailure()
    }

    private fun notifyFailure() {
        callback.result(false)
    }

}
