package com.obdevex.ringsdk.be

/** 设备上报的配置：isTouchSet 是否支持触控设置 */
data class DeviceConfig(val isTouchSet: Boolean)
