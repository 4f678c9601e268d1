/*
 * One timed segment between startT and endT with an Int state code, as collected in
 * SleepDetailCard.segmentList.
 */
package com.mivarex.gswellness.hardware.composer.model

data class SleepAnalysis(val startT: Long, val endT: Long, val state: Int)
