package com.mivarex.my_ring.db

/**
 * highLight is nullable, so a tag row may exist with no highlight text.
 */
data class SleepDataTag(
    val id: Int,
    val date: String,
    val account: String,
    val type: Int,
    val tags: String,
    val highLight: String?
)
