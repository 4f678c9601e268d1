package com.obdevex.ringsdk.bean

/**
 * 一段睡眠：startTime/endTime 毫秒，state 为 Constant 的睡眠状态（LIGHT、DEEP、AWAKE、EYE…），type 为夜间睡眠或小睡
 */
data class SleepRecord(
    var startTime: Long = 0,
    var endTime: Long = 0,
    var state: Int = 0,
    var type: Int = 0
)
