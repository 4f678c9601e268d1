/*
 * Single-method listener that receives a list of VibrateWainingModel entries.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.VibrateWainingModel

interface VibrateWainingDataCallback {
    fun onVibrateWainingData(list:List<VibrateWainingModel>)
}
