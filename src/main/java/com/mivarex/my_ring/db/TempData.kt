package com.mivarex.my_ring.db

/** A skin temperature at ts, read as "select ts,skinTc". */
data class TempData(val ts: Long, val skinTc: Double)
