package com.mivarex.my_ring.db

/**
 * One reading: ts in epoch seconds and its heart-rate or HRV value.
 */
data class HistoryRecordOnceDouble(
    val ts: Long,
    val value: Double,
)
