/*
 * Holds the maximum, minimum and average of Double values; every field is nullable.
 */
package com.mivarex.my_ring.db

data class DailyDoubleSample(val max:Double?,val min:Double?,val avg:Double?) {
}
