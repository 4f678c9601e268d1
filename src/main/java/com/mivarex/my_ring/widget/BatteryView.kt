/*
 * Integer device state codes: zero and one for power, negatives for connection.
 */
package com.mivarex.my_ring.widget

const val STATE_DEVICE_DISCHARGE = 0
const val STATE_DEVICE_CHARGING = 1
const val STATE_DEVICE_CONNECTED = -1
const val STATE_DEVICE_CONNECTING = -2
const val STATE_DEVICE_DISCONNECTED = -3
