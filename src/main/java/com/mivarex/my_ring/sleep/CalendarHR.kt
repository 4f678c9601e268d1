/*
 * Holds plain calendar fields, filled from a Calendar by toCalendarHR.
 */
package com.mivarex.my_ring.sleep

data class CalendarHR(val year: Int, val day: Int, val dayOfWeek: Int, val dayOfMonth: Int, val week: Int, val month: Int) {

}
