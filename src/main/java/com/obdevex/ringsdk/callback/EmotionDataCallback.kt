/*
 * Single-method listener that receives a list of EmotionModel records.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.EmotionModel

interface EmotionDataCallback {
    fun onEmotions(data: List<EmotionModel>)
}
