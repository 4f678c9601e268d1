/*
 * Holds one sport sample: a timestamp paired with a step count.
 */
package com.mivarex.gswellness.hardware.composer.huadu.model

data class HDSportRecord(
        val timestamp: Long, // 时间戳
        val step: Int        // 运动步数
)
