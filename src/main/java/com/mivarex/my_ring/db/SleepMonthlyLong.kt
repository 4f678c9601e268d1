/*
 * Monthly integer average row; monthInt turns 12 into 11.
 */
package com.mivarex.my_ring.db

data class SleepMonthlyLong(
    val year: Int,
    val month: String,
    val value: Long
) {
    fun monthInt() = (month.toInt() - 1)
}
