/*
 * Read-only pair of Long bounds, sleepStart and sleepEnd, for one sleep period.
 */
package com.mivarex.my_ring.db

data class SleepCycle(val sleepStart:Long, val sleepEnd:Long) {
}
