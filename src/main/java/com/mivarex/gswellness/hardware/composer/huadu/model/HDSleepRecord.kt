/*
 * Holds one sleep sample: a timestamp paired with a quality value.
 */
package com.mivarex.gswellness.hardware.composer.huadu.model

data class HDSleepRecord(
        val timestamp: Long, // 时间戳
        val quality: Int     // 睡眠质量
)
