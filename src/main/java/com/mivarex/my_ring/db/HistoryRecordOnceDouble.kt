package com.mivarex.my_ring.db

/**
 * One reading: ts in epoch milliseconds and its heart-rate or HRV value.
 */
data class HistoryRecordOnceDouble(
    val ts: Long,
    val value: Double,
)
