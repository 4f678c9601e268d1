/*
 * Adds two abstract connection callbacks to the ring listener and gives onOEMCertificationError an
 * empty default, so overriding it is optional.
 */
package com.mivarex.my_ring

import lib.linktop.carering.api.OnBleConnectionListener

abstract class OnBleConnectCb : OnBleConnectionListener {

    abstract fun onBleConnectFail()

    abstract fun onBluetoothOrLocationDisabled(bluetoothOff: Boolean)

    override fun onOEMCertificationError(code: Int, error: String?) {
    }
}
