/*
 * One sample keyed by sportId and time, where any metric not supplied defaults to zero, just like
 * a measured zero.
 */
package com.mivarex.gswellness.hardware.composer.model

data class SportDetailItem(
    val sportId: Long,
    val time: Long,
    val step: Int = 0,
    val calorie: Int = 0,
    val dist: Int = 0,
    val pace: Double = 0.0,
    val speed: Double = 0.0,
    val cadence: Int = 0,
    val hr: Int = 0
)
