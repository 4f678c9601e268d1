/*
 * Per-day row holding average, maximum and minimum Double values with its date fields.
 */
package com.mivarex.my_ring.db

data class SleepDailyFtc(val year:Int, val day:String, val dayOfWeek:Int, val avgVal:Double, val maxVal:Double, val minVal:Double) {

}
