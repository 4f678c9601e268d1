package com.mivarex.my_ring.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One workout; the columns are the table Migration45 creates. */
@Entity
data class WorkoutData(
    @PrimaryKey val startTs: Long,
    val endTs: Long,
    val date: String,
    val account: String,
    val type: Int,
    val intensity: Int,
    val syncData: Int?
)
