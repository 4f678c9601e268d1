/*
 * Holds the touch app switch and touch mode exchanged by the 81 13 and 81 14 commands.
 */
package com.obdevex.ringsdk.bean

data class DeviceSmartTouchMode(val touchAppSwitch: Int, val touchMode: Int)
