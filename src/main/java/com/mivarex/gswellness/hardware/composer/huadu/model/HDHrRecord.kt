package com.mivarex.gswellness.hardware.composer.huadu.model

// 心率数据记录
data class HDHrRecord(
        val timestamp: Long, // 时间戳
        val heartrate: Int   // 心率
)
