/*
 * Room row for one recorded sleep of one account, keyed by when it ended.
 */
package com.mivarex.my_ring.db

import androidx.room.Entity

/**
 * The key pair allows one row per end time per account, so a second sleep ending at the same
 * millisecond replaces the first.
 */
@Entity(primaryKeys = ["sleepEnd", "account"])
data class SleepData(
    val sleepEnd: Long,
    val sleepStart: Long,
    val date: String,
    val account: String,
    val hr: Double,
    val hrv: Double,
    val br: Double,
    val spo2: Double?,
    val ftcBase: Double,
    val ftcAvg: Double,
    val ftcMax: Double,
    val ftcMin: Double,
    val hrDip: Double,
    val duration: Long,
    val qualityDuration: Long,
    val deepDuration: Long,
    val efficiency: Double,
    val sleepStages: String,
    val nap: Int?
)
