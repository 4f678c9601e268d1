/*
 * Pairs two integer codes, a type and a status, in one value.
 */
package com.obdevex.ringsdk.bean

data class VibrateToggleModel(val type: Int, val status: Int)
