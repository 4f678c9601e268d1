/*
 * Pairs a timestamp with one heart-rate value and one motion value.
 */
package com.mivarex.my_ring.db

data class CalcSleepParam(val ts:Long,val hr:Int,val motion:Int) {
}
