/*
 * A callable that fails the glucose measurement when the ppg data is too short.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.callback.BloodGluMeasureCallback

/**
 *  error throw:The data length is too short.
 */
internal class BloodGluProcessTooShort(private val callback: BloodGluMeasureCallback) : () -> Unit {

    override fun invoke() {
        // The message gives 240 as the minimum ppg length.
        callback.onProcessFail(Exception("ppg data is least 240, please check your ppg data first"))
    }
}
