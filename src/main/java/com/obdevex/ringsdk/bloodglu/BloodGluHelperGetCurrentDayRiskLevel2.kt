/*
 * Wraps a stored exception in a no-argument function that passes it to the callback's
 * onProcessFail when invoked.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.callback.BloodGluMeasureCallback

class BloodGluHelperGetCurrentDayRiskLevel2(
    private val callback: BloodGluMeasureCallback,
    private val e: Exception
) : () -> Unit {
    override fun invoke() {
        callback.onProcessFail(e)
    }
}
