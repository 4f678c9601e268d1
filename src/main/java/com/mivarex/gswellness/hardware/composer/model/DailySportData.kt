/*
 * Holds one day's step, distance and calorie totals, each defaulting to zero.
 */
package com.mivarex.gswellness.hardware.composer.model

data class DailySportData(
    val timestamp: Long = 0L,
    val step: Long = 0L,
    val distance: Int = 0,
    val calorie: Int = 0,
)
