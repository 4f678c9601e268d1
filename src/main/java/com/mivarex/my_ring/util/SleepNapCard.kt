/*
 * Holds a nap's span, duration and efficiency, each defaulting to zero.
 */
package com.mivarex.my_ring.util

class SleepNapCard(
    val start: Float = 0f,
    val end: Float = 0f,
    val duration: Long = 0,
    val efficiency: Double = 0.0
)
