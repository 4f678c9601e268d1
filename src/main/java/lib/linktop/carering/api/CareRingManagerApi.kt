/*
 * Declares the entry API for scanning, connecting and reading RSSI for a ring, and returns four
 * sub-APIs for device, health, settings and upgrade calls.
 */
package lib.linktop.carering.api

import android.bluetooth.BluetoothDevice

interface CareRingManagerApi {
    fun isScanning(): Boolean
    fun startScan(timeoutMillis: Long, callback: OnBleScanCallback)
    fun cancelScan()
    fun getConnectedDevice(): BluetoothDevice?
    fun connect(address: String): Boolean
    fun connect(dev: BluetoothDevice)
    fun disconnect()
    /**
     * Both listener setters take nullable listeners, so null can be passed.
     */
    fun setOnBleConnectionListener(listener: OnBleConnectionListener?)
    fun setOnSOSTriggerListener(listener: OnSOSTriggerListener?)
    fun getBleState(): Int
    fun isSupportBLE(): Boolean
    /**
     * The result callback is optional and defaults to null.
     */
    fun startReadRssi(result: ((Int) -> Unit)? = null)
    fun stopReadRssi()
    fun getLog(result: ((String) -> Unit)?)
    fun deviceApi(): DeviceApi
    fun healthApi(): HealthApi
    fun settingsApi(): SettingsApi
    fun upgradeApi(): UpgradeApi
}
