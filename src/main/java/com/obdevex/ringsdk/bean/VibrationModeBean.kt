/*
 * Holds mutable vibration settings, each defaulting to zero, so one can be built empty and filled
 * later.
 */
package com.obdevex.ringsdk.bean

data class VibrationModeBean(
    // 震动模式编号
    var modeNo: Int = 0,
    // 震动次数
    var times: Int = 0,
    // 每次震动持续时间
    var duration: Int = 0,
    // 对于间隔震动来说震动间隔时间
    var interval: Int = 0
)
