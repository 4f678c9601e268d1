/*
 * Logs the outcome of setting an exercise goal; nothing is resumed or returned to a caller.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import android.util.Log

import com.obdevex.aizo.ext.BooleanExt
import com.obdevex.aizo.ext.OtherWise
import com.obdevex.aizo.ext.Success
import com.obdevex.ringsdk.callback.BCallback

class SetExerciseGoalCallback : BCallback {

    override fun result(result: Boolean) {
        // Log.i returns an Int, so the success message is written while Success is built, and that
        // Int becomes the wrapped data.
        val ext: BooleanExt<Int> = if (result) {
            Success(Log.i(AizoSDKImpl.TAG, "set exercise goal success"))
        } else {
            OtherWise
        }
        // The Success branch only reads data, so the failure branch writes the only failure log.
        when (ext) {
            is Success -> {
                ext.data
            }

            OtherWise -> {
                Log.i(AizoSDKImpl.TAG, "set exercise goal failed")
            }
        }
    }

}
