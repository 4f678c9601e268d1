package com.mivarex.gswellness.hardware.composer.huadu.model

// 运动数据记录，这里只记录了步数
data class HDStepRecord(
        val timestamp: Long, // 时间戳
        val step: Int        // 运动步数
)
