package com.obdevex.ringsdk.sos

/** state SOS 开关/触发状态，time 上报时间 */
data class DeviceSos(val state: Int, val time: Long)
