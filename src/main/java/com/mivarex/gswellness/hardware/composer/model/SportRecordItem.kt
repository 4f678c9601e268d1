/*
 * Holds one sport session for a device, with totals, minimum, average and maximum pace, speed,
 * cadence and heart rate, plus per-sample details.
 */
package com.mivarex.gswellness.hardware.composer.model

/**
 * Only the first four fields are required; other metrics default to zero, and each instance gets
 * its own new empty sportDetails list.
 */
data class SportRecordItem(
    val macAddress: String,
    val dateTime: Long,
    val sportId: Long,
    val sportType: Int,
    val startTime: Long = 0,
    val endTime: Long = 0,
    val duration: Long = 0,
    val interval: Int = 0,
    val steps: Int = 0,
    val calorie: Int = 0,
    val distance: Int = 0,
    val avgPace: Double = 0.0,
    val maxPace: Double = 0.0,
    val minPace: Double = 0.0,
    val avgSpeed: Double = 0.0,
    val maxSpeed: Double = 0.0,
    val minSpeed: Double = 0.0,
    val avgCadence: Int = 0,
    val maxCadence: Int = 0,
    val minCadence: Int = 0,
    val avgHr: Int = 0,
    val maxHr: Int = 0,
    val minHr: Int = 0,
    val status: Int = 0,
    val sportDetails: ArrayList<SportDetailItem> = arrayListOf()
)
