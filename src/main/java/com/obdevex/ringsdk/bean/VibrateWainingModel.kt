/*
 * Groups a type with on/off toggles and limit values for too-high and too-low cases.
 */
package com.obdevex.ringsdk.bean

data class VibrateWainingModel(
    val type: Int,//预警类型
    val tooHighToggle: Int,
    val tooHighValue: Int,
    val tooLowToggle: Int,
    val tooLowValue: Int
)
