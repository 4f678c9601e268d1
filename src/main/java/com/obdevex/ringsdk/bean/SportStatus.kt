package com.obdevex.ringsdk.bean

/** sportStatus 0 无运动 1 运动中 2 暂停 3 结束 */
data class SportStatus(val sportStatus: Int, val sportType: Int, val sportId: Long)
