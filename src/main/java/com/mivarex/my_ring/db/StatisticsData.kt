package com.mivarex.my_ring.db

/** max, min and avg of a range; all 0.0 when no row matched. */
data class StatisticsData(val max: Double, val min: Double, val avg: Double)
