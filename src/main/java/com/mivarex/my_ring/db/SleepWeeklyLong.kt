package com.mivarex.my_ring.db

/** Same per-week shape as SleepWeeklyDouble, with a whole Long value. */
data class SleepWeeklyLong(val year: Int, val week: Int, val value: Long)
