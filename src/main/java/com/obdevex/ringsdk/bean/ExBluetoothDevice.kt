package com.obdevex.ringsdk.bean

import android.bluetooth.BluetoothDevice

/** 扫描到的设备 */
data class ExBluetoothDevice(val device: BluetoothDevice, val name: String?, val mac: String, val rssi: Int)
