/*
 * Groups a span's totals with per-state SleepState entries and SleepAnalysis segments in one
 * immutable value.
 */
package com.mivarex.gswellness.hardware.composer.model

data class SleepDetailCard(
    val start: Long,
    val end: Long,
    val duration: Int,
    val efficiency: Double,
    val sleepStates: List<SleepState>,
    val segmentList: List<SleepAnalysis>
)
