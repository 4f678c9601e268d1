package com.mivarex.my_ring.db

/** A step count at ts, read as "select ts,steps". */
data class StepData(val ts: Long, val steps: Int)
