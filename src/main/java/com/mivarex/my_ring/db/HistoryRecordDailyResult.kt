/*
 * Pairs each CalendarHR with an optional DailyDoubleSample, plus overall average, maximum and
 * minimum.
 */
package com.mivarex.my_ring.db

import com.mivarex.my_ring.sleep.CalendarHR

import java.util.ArrayList

import kotlin.Pair

data class HistoryRecordDailyResult(
    val list: List<Pair<CalendarHR, DailyDoubleSample?>>,
    val avgValue: Double,
    val maxValue: Double,
    val minValue: Double
)
