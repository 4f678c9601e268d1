/*
 * A callable that hands the measurement callback an exception asking for a retry when no result
 * was fetched.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.callback.BloodGluMeasureCallback

/**
 * No Result fetched:error throw
 */
internal class BloodGluProcessNoResult(private val callback: BloodGluMeasureCallback) : () -> Unit {
    override fun invoke() {
        callback.onProcessFail(Exception("Failed to get result, please try again"))
    }
}
