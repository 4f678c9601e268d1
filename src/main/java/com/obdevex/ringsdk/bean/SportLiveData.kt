/*
 * Holds one live sport sample. parseSportDetailBytes fills it from a 16-byte detail, with the
 * units already scaled.
 */
package com.obdevex.ringsdk.bean

data class SportLiveData(
    val sportId: Long,
    val sportType: Int,
    val sportStatus: Int,
    val time: Long,
    val step: Int,
    val calorie: Float,
    val dist: Float,
    val pace: Float,
    val speed: Float,
    val cadence: Int,
    val hr: Int
)
