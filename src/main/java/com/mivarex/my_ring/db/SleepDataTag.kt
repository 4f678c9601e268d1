/*
 * Room table of tag text per account, date and type, with optional highlight.
 */
package com.mivarex.my_ring.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class SleepDataTag(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val date: String,
    val account: String,
    val type: Int,
    val tags: String,
    val highLight: String?
)
