/*
 * Holds one mutable integer of switch settings, which defaults to 0.
 */
package com.obdevex.ringsdk.bean

data class DeviceSwitchConfig(var switches: Int = 0)
