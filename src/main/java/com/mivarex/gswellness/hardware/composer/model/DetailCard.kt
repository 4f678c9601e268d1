package com.mivarex.gswellness.hardware.composer.model

/**
 * Every field may be null; treadList pairs a timestamp with its value.
 */
data class DetailCard(
    val startTime: Long?, // 开始时间
    val endTime: Long?, // 结束时间
    val maxValue: Double?, // 最大值
    val minValue: Double?, // 最小值
    val avgValue: Double?, // 平均值
    val treadList: List<Pair<Long, Double>>?, // 时间戳数据
    val extra: String?,
)
