/*
 * Field set for partial SleepDataTag updates; id picks the row.
 */
package com.mivarex.my_ring.db

class SleepDataTagEdit(
    val id: Int,
    val date: String,
    val tags: String,
    val highLight: String?
)
