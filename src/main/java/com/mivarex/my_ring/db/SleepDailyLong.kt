/*
 * Has the same per-day shape as SleepDailyDouble, except that value is a Long.
 */
package com.mivarex.my_ring.db

data class SleepDailyLong(val year:Int, val day:String, val dayOfWeek:Int, val value:Long) {

}
