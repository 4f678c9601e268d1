/*
 * Bundles one day's sleep results: nullable vital and duration values, a required two-week HRV
 * baseline, sleep and nap cards paired with a Long, optional detail cards, and an optional
 * BonusPoint.
 */
package com.mivarex.my_ring.util

import com.mivarex.my_ring.db.BonusPoint

class SleepDataDetails(
    val dailyHr: Double?,
    val dailyHrv: Double?,
    val dailyHrDip: Double?,
    val dailySkinTempFlu: Double?,
    val dailySpo2: Double?,
    val dailyBr: Double?,
    val dailySleepDuration: Long?,
    val dailyQualitySleepDuration: Long?,
    val dailyDeepSleepDuration: Long?,
    val preTwoWeeksHrv: Double,
    val sleepDetails: Triple<List<SleepDetailCard>, List<SleepNapCard>, Long>,
    val hrDetailCard: DetailCard?,
    val hrvDetailCard: DetailCard?,
    val tempDetailCard: DetailCard?,
    val bonusPoint: BonusPoint?
)
