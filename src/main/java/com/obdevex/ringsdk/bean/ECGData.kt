/*
 * Mutable ECG sample record: the packet number defaults to one, and the other fields default to
 * zero.
 */
package com.obdevex.ringsdk.bean

data class ECGData(
    var startTimestamp: Long = 0,
    var ecgValue: Float = 0F,
    var currentPktNum: Int =1,
    var offset: Long = 0,
    var sampleRate: Int = 0
)
