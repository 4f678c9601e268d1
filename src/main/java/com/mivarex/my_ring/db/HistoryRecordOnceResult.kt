/*
 * Individual readings together with their overall average, maximum and minimum values.
 */
package com.mivarex.my_ring.db

data class HistoryRecordOnceResult(
    val list: List<HistoryRecordOnceDouble>,
    val avgValue: Double,
    val maxValue: Double,
    val minValue: Double
)
