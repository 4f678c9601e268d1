/*
 * Mutable emotion record: valence defaults to -11, while the other numeric fields default to zero.
 */
package com.obdevex.ringsdk.bean

data class EmotionModel(
    var address: String = "",
    var datetime: Long = 0,
    var date: Long = 0,
    var stress:Int = 0,
    var valence: Float = -11F,
    var emotionLevel: Int = 0,
    var rpe:Float = 0F,
)
