package lib.linktop.carering.work

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import lib.linktop.carering.CCC
import lib.linktop.carering.api.BleDevice
import lib.linktop.carering.api.CHIP_MODE_14531_00
import lib.linktop.carering.api.OnBleScanCallback
import lib.linktop.carering.isCareRingDevice
import lib.linktop.carering.loge
import lib.linktop.carering.post
import lib.linktop.carering.postDelayed
import lib.linktop.carering.removePostCallback
import java.util.UUID

private val CCCD_UUID: UUID = UUID.fromString(CCC)

/**
 * The ring link on Android's BLE API: scanning for rings, one GATT connection, notifications and
 * writes. Scan results reach their callback on the main looper.
 */
@SuppressLint("MissingPermission")
class BleManager(app: Application) {
    private val tag = "BleManager"
    val context: Context = app
    private var mGatt: BluetoothGatt? = null
    private var mScanCallback: ScanCallback? = null
    private var mOnBleScanCallback: OnBleScanCallback? = null
    private val scanTimeout = Runnable { cancelScan() }

    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    fun getMGatt(): BluetoothGatt? = mGatt

    fun isSupportBLE() =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && adapter != null

    /** Scans for ms milliseconds; each advert of a ring is reported, then onScanFinished. */
    fun startScan(ms: Long, cb: OnBleScanCallback) {
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null || isScanning()) {
            post { cb.onScanFinished() }
            return
        }
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val bytes = result.scanRecord?.bytes ?: return
                if (bytes.isCareRingDevice()) {
                    val device = result.toBleDevice()
                    post { mOnBleScanCallback?.onScanning(device) }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                loge(tag, "onScanFailed $errorCode")
                cancelScan()
            }
        }
        mScanCallback = callback
        mOnBleScanCallback = cb
        scanner.startScan(callback)
        postDelayed(scanTimeout, ms)
    }

    fun cancelScan() {
        val callback = mScanCallback ?: return
        removePostCallback(scanTimeout)
        mScanCallback = null
        adapter?.bluetoothLeScanner?.stopScan(callback)
        val cb = mOnBleScanCallback
        mOnBleScanCallback = null
        post { cb?.onScanFinished() }
    }

    fun isScanning() = mScanCallback != null

    fun connect(dev: BluetoothDevice, cb: BluetoothGattCallback) {
        mGatt?.close()
        mGatt = dev.connectGatt(context, false, cb, BluetoothDevice.TRANSPORT_LE)
    }

    /** False when the address is no Bluetooth address or there is no adapter. */
    fun connect(address: String, cb: BluetoothGattCallback): Boolean {
        val adapter = adapter
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) return false
        connect(adapter.getRemoteDevice(address), cb)
        return true
    }

    fun disconnect() {
        mGatt?.disconnect()
        mGatt = null
    }

    fun requestMtu(mtu: Int) = mGatt?.requestMtu(mtu) ?: false

    /** Turns notifications of a characteristic on or off, writing its CCCD; false if it is missing. */
    fun notify(tag: String, service: UUID, characteristic: UUID, enable: Boolean): Boolean {
        val gatt = mGatt ?: return false
        val chr = gatt.getService(service)?.getCharacteristic(characteristic) ?: return false
        loge(this.tag, "$tag notify $characteristic $enable")
        if (!gatt.setCharacteristicNotification(chr, enable)) return false
        val cccd = chr.getDescriptor(CCCD_UUID) ?: return false
        cccd.value = if (enable) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        return gatt.writeDescriptor(cccd)
    }

    fun write(tag: String, service: UUID, characteristic: UUID, bytes: ByteArray): Boolean {
        val gatt = mGatt ?: return false
        val chr = gatt.getService(service)?.getCharacteristic(characteristic) ?: return false
        loge(this.tag, "$tag write $characteristic")
        chr.value = bytes
        return gatt.writeCharacteristic(chr)
    }

    /**
     * A ring's advert carries its product data as the first manufacturer-specific data: color,
     * size, chip mode and generation, one byte each (the last two may be missing).
     */
    private fun ScanResult.toBleDevice(): BleDevice {
        val data = scanRecord?.manufacturerSpecificData?.let { if (it.size() > 0) it.valueAt(0) else null }
            ?: ByteArray(0)
        fun at(i: Int) = data.getOrNull(i)?.toInt()?.and(0xFF)
        return BleDevice(device, at(0) ?: 0, at(1) ?: 0, chipMode = at(2) ?: CHIP_MODE_14531_00,
            generation = at(3), rssi = rssi)
    }
}
