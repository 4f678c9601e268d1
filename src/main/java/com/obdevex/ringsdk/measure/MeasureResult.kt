package com.obdevex.ringsdk.measure

/**
 * Mutable holder for one measurement result. Type, heart rate and blood oxygen default to -1, and
 * time defaults to the moment the object is built.
 */
data class MeasureResult(
        var result: Boolean = false,
        var type: Int = -1,
        var time: Long = System.currentTimeMillis(),
        var heartrate: Int = -1,
        var bloodoxygen: Int = -1,
        var bodytemp: Float = 0F,
        var envtemp: Float = 0F,
        var stress: Int = 0)
