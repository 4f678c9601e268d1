/*
 * Per-day max, min and average, keyed by year and day of year.
 */
package com.mivarex.my_ring.db

data class HistoryRecordDailyDouble(
    val year: Int,
    val day: Int,
    val max: Double?,
    val min: Double?,
    val avg: Double?
)
