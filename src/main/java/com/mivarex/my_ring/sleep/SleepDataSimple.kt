/*
 * Chart summary serialized by Gson: average, max, min, selected slot and dated values.
 */
package com.mivarex.my_ring.sleep

class SleepDataSimple {
    var avgValue: Float = 0F
    var maxValue: Float = 0F
    var minValue: Float = 0F
    var selectedPos = 0
    var list = mutableListOf<Pair<CalendarHR, Float?>>()
}
