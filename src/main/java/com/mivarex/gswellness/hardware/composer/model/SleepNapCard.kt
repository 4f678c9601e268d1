/*
 * Carries the same span totals as SleepDetailCard, without the state or segment lists.
 */
package com.mivarex.gswellness.hardware.composer.model

data class SleepNapCard(val start: Long, val end: Long, val duration: Int, val efficiency: Double)
