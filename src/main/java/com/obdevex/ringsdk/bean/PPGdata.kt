package com.obdevex.ringsdk.bean

/**
 * ppg数据
 */
data class PPGdata(
    val ppg: List<Int> = ArrayList(),
    val timestamp: String
)
