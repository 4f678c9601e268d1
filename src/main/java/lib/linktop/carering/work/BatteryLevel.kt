package lib.linktop.carering.work

/**
 * A battery reading in mV as a percentage: 3400 mV is empty, 4200 mV full (4150 mV for a wireless
 * ring); while charging the reading stands 100 mV above the cell's own voltage.
 */
fun toBatteryLevelWith(raw: Int, charging: Boolean, wireless: Boolean): Int {
    val mv = if (charging) raw - 100 else raw
    val full = if (wireless) 4150 else 4200
    return ((mv - 3400) * 100 / (full - 3400)).coerceIn(0, 100)
}
