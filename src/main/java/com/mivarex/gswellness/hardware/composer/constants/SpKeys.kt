/*
 * Key strings for stored values: the connect id, heart-rate monitor time, and the connected
 * device's MAC and name.
 */
package com.mivarex.gswellness.hardware.composer.constants

object SpKeys {
    const val BT_CONNECT_ID = "bt_connect_id"
    const val HR_MONITOR_TIME = "hr_monitor_time"
    const val CONNECT_DEVICE_MAC = "connect_device_mac"
    const val CONNECT_DEVICE_NAME = "connect_device_name"
}
