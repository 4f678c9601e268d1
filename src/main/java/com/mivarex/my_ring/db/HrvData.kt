/*
 * Read-only pairing of a ts timestamp with an integer hrv value.
 */
package com.mivarex.my_ring.db

data class HrvData(val ts:Long, val hrv:Int) {
}
