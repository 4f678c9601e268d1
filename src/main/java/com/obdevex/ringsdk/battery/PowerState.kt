package com.obdevex.ringsdk.battery

/** level 电量百分比；state 0 放电 1 充电 */
data class PowerState(val level: Int, val state: Int)
