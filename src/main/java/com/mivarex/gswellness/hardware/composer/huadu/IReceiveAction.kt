/*
 * Declares the callbacks an implementer provides: dial server info, bonding a possibly null
 * device, ECG and factory test modes.
 */
package com.mivarex.gswellness.hardware.composer.huadu

import android.bluetooth.BluetoothDevice

interface IReceiveAction {
    fun getDialServerInfo(info: String)

    fun bondDevice(device: BluetoothDevice?, leftTimes: Int)

    fun setEcgMode(state: Boolean, mode: Int)

    fun startFactoryTestMode(mode: Boolean)
}
