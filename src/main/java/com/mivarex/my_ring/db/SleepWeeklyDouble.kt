package com.mivarex.my_ring.db

/** Per-week result: year, week of year (weeks start on Sunday, week 1 holds 1 January). */
data class SleepWeeklyDouble(val year: Int, val week: Int, val value: Double)
