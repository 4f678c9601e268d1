/*
 * Summarizes one finished sport session. parseSportRecordBytes fills only the times, duration,
 * steps, calorie, distance and heart rates, and sets every pace, speed, cadence and interval field
 * to zero.
 */
package com.obdevex.ringsdk.bean

data class SportRecord(
    val sportId: Long,
    val startTime: Long,
    val endTime: Long,
    val duration: Long,
    val interval: Int,
    val steps: Int,
    val calorie: Float,
    val distance: Float,
    val avgPace: Double,
    val maxPace: Double,
    val minPace: Double,
    val avgSpeed: Double,
    val maxSpeed: Double,
    val minSpeed: Double,
    val avgCadence: Int,
    val maxCadence: Int,
    val minCadence: Int,
    val avgHr: Int,
    val maxHr: Int,
    val minHr: Int
)
