package com.obdevex.ringsdk.bean

import com.obdevex.ringsdk.Constant

/**
 * 一个时间点的健康数据，未测到的值为 Constant.INVALID_*
 */
data class HealthDataBean(
    var time: Long = 0,
    var hr: Int = Constant.INVALID_HR,
    var bo: Int = Constant.INVALID_BO,
    var hrv: Int = Constant.INVALID_HRV,
    var temp: Float = Constant.INVALID_TP,
    var stress: Int = Constant.INVALID_STRESS
)
