package com.mivarex.gswellness.hardware.composer.constants

/**
 * Values run 1 to 3, from lowest power to lowest latency; no mode is zero.
 */
object ScanMode {
    /**
     * A low power scan mode to run background scans for devices.
     */
    const val LOW_POWER: Int = 1

    /**
     * Balanced scan mode. The scan intervals are between [LOW_POWER] and [LOW_LATENCY]
     */
    const val BALANCED: Int = 2

    /**
     * Scan using highest duty cycle.
     */
    const val LOW_LATENCY: Int = 3
}
