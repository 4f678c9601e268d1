/*
 * Per-day row holding year, day label, day of week and one Double value.
 */
package com.mivarex.my_ring.db

data class SleepDailyDouble(val year:Int, val day:String, val dayOfWeek:Int, val value:Double) {

}
