/*
 * Touch switch values: closed or open, plus -1 for an unsupported device.
 */
package com.mivarex.gswellness.hardware.composer.constants

object TouchSwitch {
    const val UNSUPPORTED = -1
    const val CLOSE = 0
    const val OPEN = 1
}
