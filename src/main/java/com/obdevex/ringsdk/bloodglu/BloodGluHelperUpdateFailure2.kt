/*
 * Each invocation reports failure by passing false to the callback, regardless of what triggered
 * it.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.callback.BCallback

private class BloodGluHelperUpdateFailure2(
    private val callback: BCallback,
) : () -> Unit {
    override fun invoke() {
        notifyFailure()
    }

    private fun notifyFailure() {
        callback.result(false)
    }

}
