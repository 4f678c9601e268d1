/*
 * Copies six Calendar fields into a CalendarHR; month stays 0-based, day is day-of-year, week
 * follows the Calendar's own week settings.
 */
package com.mivarex.my_ring.sleep

import java.util.Calendar

fun Calendar.toCalendarHR(): CalendarHR {
    return CalendarHR(get(Calendar.YEAR), get(Calendar.DAY_OF_YEAR), get(Calendar.DAY_OF_WEEK), get(Calendar.DAY_OF_MONTH),
            get(Calendar.WEEK_OF_YEAR), get(Calendar.MONTH))
}
