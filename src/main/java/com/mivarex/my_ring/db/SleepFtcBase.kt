/*
 * Result row holding the newest sleep's end time and ftcBase value.
 */
package com.mivarex.my_ring.db

data class SleepFtcBase (
    val sleepEnd: Long,
    val ftcBase: Double
)
