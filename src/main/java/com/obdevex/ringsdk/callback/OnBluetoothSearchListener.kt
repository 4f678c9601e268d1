/*
 * Notified when a Bluetooth search starts, for each ExBluetoothDevice reported, and when it ends.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.ExBluetoothDevice

interface OnBluetoothSearchListener {
    /**
     * 开始搜索
     */
    fun start()
    /**
     * 搜索设备
     */
    fun search(bluetoothDevice: ExBluetoothDevice)

    /**
     * 搜索终止
     */
    fun end()
}
