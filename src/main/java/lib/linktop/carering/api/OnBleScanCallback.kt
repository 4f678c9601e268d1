package lib.linktop.carering.api

/**
 * ble scan callback
 *
 */
interface OnBleScanCallback {
    /**
     * Scan device notification
     *
     * @param result  BleDevice
     */
    fun onScanning(result: BleDevice)

    /**
     * Scan finished
     */
    fun onScanFinished()
}
