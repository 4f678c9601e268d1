/*
 * Single-method listener receiving a mutable list of VibrationModeBean, which may be null.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.VibrationModeBean

interface VibrationModeCallback {
    fun result(vibrationModes: MutableList<VibrationModeBean>?)
}
