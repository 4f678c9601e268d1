/*
 * Pairs a duration with a percent, and both default to zero when omitted.
 */
package com.mivarex.gswellness.hardware.composer.model

data class SleepState(val duration: Int = 0, val percent: Double = 0.0)
