/*
 * Bundles fasting state, a start and end time, a device id, nBit and PPG samples into one request.
 */
package com.obdevex.ringsdk.bean

data class BSRiskAnalysisRequest(
    val fasting: Boolean,
    val within2HrsMeal:Boolean = false,
    val start: String,
    val end: String,
    val deviceId: String,
    val nBit: Int,
    val ppgData: List<PPGdata>
)
