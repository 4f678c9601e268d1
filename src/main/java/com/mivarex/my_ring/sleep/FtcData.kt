/*
 * Chart payload built by transfer2Ftc: value bounds, per-day dates and values, and today's values.
 */
package com.mivarex.my_ring.sleep

data class FtcData(val maxValue: Double, val minValue: Double, val calendar: ArrayList<CalendarHR>?,
                   val dailyList: ArrayList<ArrayList<Double?>?>?, val today: ArrayList<Double?>?) {

}
