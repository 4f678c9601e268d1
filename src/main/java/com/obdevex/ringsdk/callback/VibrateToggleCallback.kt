/*
 * Single-method listener that receives a list of VibrateToggleModel entries.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.VibrateToggleModel

interface VibrateToggleCallback {
    fun onVibrateToggle(list: List<VibrateToggleModel>)
}
