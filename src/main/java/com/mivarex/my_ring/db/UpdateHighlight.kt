package com.mivarex.my_ring.db

/** Partial update of a SleepDataTag: its highlight only. */
data class UpdateHighlight(val id: Int, val highLight: String?)
