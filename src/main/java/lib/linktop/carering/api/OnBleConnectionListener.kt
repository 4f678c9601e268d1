package lib.linktop.carering.api

import android.bluetooth.BluetoothDevice

/**
 * ble connection listener
 *
 */
interface OnBleConnectionListener {
    /**
     * ble connected device listener
     *
     * @param device Bluetooth Device
     */
    fun onBleConnectedDevice(device: BluetoothDevice?)

    /**
     * ble state
     *
     * @param state ble state
     */
    fun onBleState(state: Int)

    /**
     * OEM certification error
     *
     * @param code Error Code
     * @param error Error Info
     */
    fun onOEMCertificationError(code: Int, error: String?)

    /**
     * ble ready callback
     */
    fun onBleReady()
}
