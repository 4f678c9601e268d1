/*
 * Touch mode codes: zero is invalid, and 1 through 6 name the modes.
 */
package com.mivarex.gswellness.hardware.composer.constants

object TouchMode {
    const val INVALID = 0
    const val MUSIC = 1
    const val TAKE_PHOTO = 2
    const val VIDEO = 3
    const val READ_LR = 4
    const val READ_TB = 5
    const val POWERPOINT = 6
}
