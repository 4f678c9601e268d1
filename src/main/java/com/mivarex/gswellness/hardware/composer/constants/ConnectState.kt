/*
 * Non-negative values mark discharging or charging; negative values mark connected, connecting or
 * disconnected.
 */
package com.mivarex.gswellness.hardware.composer.constants

object ConnectState {
    const val STATE_DISCHARGE: Int = 0
    const val STATE_CHARGING: Int = 1
    const val STATE_CONNECTED: Int = -1
    const val STATE_CONNECTING: Int = -2
    const val STATE_DISCONNECTED: Int = -3
}
