/*
 * Drives a smart ring over BLE on top of a BleManager. Scanning and connecting are delegated to
 * that manager, while one shared GATT callback takes each connection through a set sequence: MTU
 * request, service discovery with repeated cache refresh, notification registration, OEM
 * certification and timestamp sync, and only then reports the ring as ready. Each notification on
 * the data characteristic is cut into 20-byte frames, CRC-checked and routed by its command byte
 * to the device, health, settings and security workers, which are built around this manager and
 * send through writeData. While the upgrade worker has a callback set, GATT events go to it
 * instead of normal parsing.
 */
package lib.linktop.carering

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

import com.mivarex.my_ring.RingMediator

import java.util.Timer
import java.util.TimerTask

import lib.linktop.carering.api.CareRingManagerApi
import lib.linktop.carering.api.DeviceApi
import lib.linktop.carering.api.HealthApi
import lib.linktop.carering.api.OnBleConnectionListener
import lib.linktop.carering.api.OnBleScanCallback
import lib.linktop.carering.api.OnSOSTriggerListener
import lib.linktop.carering.api.SettingsApi
import lib.linktop.carering.api.UpgradeApi
import lib.linktop.carering.ota.UpgradeWork
import lib.linktop.carering.work.BleManager
import lib.linktop.carering.work.DeviceWork
import lib.linktop.carering.work.HealthWorker
import lib.linktop.carering.work.SecurityWorker
import lib.linktop.carering.work.SettingsWorker

/**
 * Owns the connection state, the handshake flags and the four protocol workers, and exposes the
 * workers through the API accessors.
 */
class ICareRingManager(val bleManager: BleManager) :
    CareRingManagerApi {

    private val tag = ICareRingManager::class.java.simpleName

    override fun isSupportBLE(): Boolean {
        return bleManager.isSupportBLE()
    }

    override fun startScan(timeoutMillis: Long, callback: OnBleScanCallback) {
        bleManager.startScan(timeoutMillis, callback)
    }

    override fun cancelScan() {
        bleManager.cancelScan()
    }

    override fun isScanning(): Boolean {
        return bleManager.isScanning()
    }

    /**
     * Set only by onConnectionStateChange: 0 when disconnected, 1 while connecting, 2 once
     * connected, even though the handshake may still be running.
     */
    private var bleState: Int = 0

    override fun getBleState(): Int {
        return bleState
    }

    override fun getConnectedDevice(): BluetoothDevice? {
        return bleManager.getMGatt()?.device
    }

    /**
     * Both connect overloads pass the shared mGattCallback, so every event of the connection is
     * handled by this class.
     */
    override fun connect(dev: BluetoothDevice) {
        bleManager.connect(dev, mGattCallback)
    }

    override fun connect(address: String): Boolean {
        return bleManager.connect(address, mGattCallback)
    }

    /**
     * Clears the handshake state as well as the link. Dropping timestampSyncPending means a late
     * reply to command 4 can no longer post onBleReady. The disconnected branch of the GATT
     * callback also runs this.
     */
    override fun disconnect() {
        isRingWirelessType = false
        mHealthWorker.cancelTimeoutTask()
        timestampSyncPending = false
        unregisterHealth()
        bleManager.disconnect()
    }

    /**
     * print the iCareRing log with your log[already parsed]
     * @param result
     * return a parsed log -> **String**
     */
    override fun getLog(result: ((String) -> Unit)?) {
        // Stores the callback, then sends a request packed with 0xAA. The reply frame, whose
        // command byte reads -86 as a signed byte, is handed to the callback as its byte-array
        // string.
        logi(tag, "getLog()")
        mLogResult = result
        writeData(packData(0xAA.toByte()))
    }

    /**
     * Set by startReadRssi and called from onReadRemoteRssi; stopReadRssi stops the polling but
     * leaves this callback in place.
     */
    private var mReadRssiResult: ((Int) -> Unit)? = null
    private var readRssiTimer: Timer? = null

    /**
     * 定时读取ble最新的Rssi信息
     */
    override fun startReadRssi(result: ((Int) -> Unit)?) {
        // Cancelling the previous timer first keeps a single poll running; calling this again
        // replaces both the timer and the callback.
        readRssiTimer?.cancel()
        val rssiTimer = Timer()
        mReadRssiResult = result
        // Polls right away and then every 1000 ms; a tick does nothing while BleManager holds no
        // GATT.
        rssiTimer.schedule(object : TimerTask() {
            override fun run() {
                bleManager.getMGatt()?.readRemoteRssi()
            }
        }, 0L, 1000L)
        readRssiTimer = rssiTimer
    }

    /**
     * 停止读取
     */
    override fun stopReadRssi() {
        readRssiTimer?.cancel()
        readRssiTimer = null
    }


    /**
     * Single callback for all connections. It drives the handshake step by step, each step started
     * from the result of the one before.
     */
    private val mGattCallback = object : BluetoothGattCallback() {

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            super.onReadRemoteRssi(gatt, rssi, status)
            // Results are dropped when they belong to a GATT other than the current one or when
            // the read failed.
            val curMac = bleManager.getMGatt()?.device?.address
            if (curMac == gatt.device.address && status == BluetoothGatt.GATT_SUCCESS) {
                logi(tag, "onReadRemoteRssi-> ${gatt.device.address} => $rssi")
                mReadRssiResult?.let { post { it.invoke(rssi) } }
            }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            loge(tag, "onConnectionStateChange->status:$status, newState:$newState")
            when (newState) {
                BluetoothGatt.STATE_CONNECTING -> {
                    bleState = 1
                    postBleState()

                }
                BluetoothGatt.STATE_CONNECTED -> {
                    // A null name counts as not wireless. For example, "Ring_W_01" lowercases to
                    // "ring_w_01", which contains "w_", so the flag becomes true.
                    this@ICareRingManager.isRingWirelessType =
                        gatt.device.name?.lowercase()?.contains("w_") == true
                    logi(
                        tag,
                        "device name:${gatt.device.name}, isRingWirelessType: $isRingWirelessType"
                    )
                    bleState = 2
                    postBleState()

                    mOnBleConnectionListener?.run {
                        post { onBleConnectedDevice(gatt.device) }
                    }
                    // Resets the refresh counters so each new connection gets its own up to 10
                    // refresh attempts. Discovery starts only after the MTU request succeeds, in
                    // onMtuChanged.
                    refreshDone = false
                    refreshAttempt = 0
                    bleManager.requestMtu(43)
                }
                // If the upgrade asked for a cache refresh, it is done before the upgrade is
                // cancelled. Cached battery data is cleared so it does not carry over to the next
                // connection, and the handle is closed before the state is reported as 0.
                BluetoothGatt.STATE_DISCONNECTED -> {
                    if (mUpgradeWork.isRefreshPending()) {
                        Tools.refresh("onConnectionStateChange - STATE_DISCONNECTED", gatt)
                    }
                    mUpgradeWork.cancel()
                    mDeviceWork.mBatteryInfoResultCb = null
                    mDeviceWork.mBatteryInfo = null
                    disconnect()
                    gatt.close()
                    bleState = 0
                    postBleState()
                }
            }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicRead(gatt, characteristic, status)

            characteristic?.run {
                loge(tag, "onCharacteristicRead - uuid: $uuid, value: ${value.toByteArrayString()}")
            }

            // While an upgrade callback is set, it alone handles the event and the rest of this
            // method is skipped.
            mUpgradeWork.otaCallback?.run {
                onCharacteristicRead(gatt, characteristic, status)
                return
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            loge(
                tag,
                "onCharacteristicWrite - uuid: ${characteristic.uuid}, value: ${characteristic.value.toByteArrayString()}"
            )

            mUpgradeWork.otaCallback?.run {
                onCharacteristicWrite(gatt, characteristic, status)
                return
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            logi(
                tag,
                "onCharacteristicChanged - devMac:${gatt.device.address} uuid: ${characteristic.uuid}, value: ${characteristic.value.toByteArrayString()}"
            )

            // Upgrade traffic takes priority, so ring data is not parsed during an upgrade.
            mUpgradeWork.otaCallback?.run {
                onCharacteristicChanged(gatt, characteristic)
                return
            }

            // A 40-byte value holds two frames: bytes 0–19 and 20–39 are parsed in that order. A
            // 20-byte value is a single frame. Any other length is logged and dropped.
            if (characteristic.uuid == DATA_CHA_REP_UUID) {
                when (characteristic.value.size) {
                    40 -> {
                        for (i in 0..1) {
                            val tmp = ByteArray(20)
                            System.arraycopy(characteristic.value, i * 20, tmp, 0, 20)
                            parseReceiveValue(tmp)
                        }
                    }
                    20 -> {
                        parseReceiveValue(characteristic.value)
                    }
                    else -> {
                        loge(
                            tag,
                            "onCharacteristicChanged: unknown length value, ${characteristic.value.size}, ${
                                characteristic.value.toByteArrayString()
                            }"
                        )
                    }
                }
            }
        }


        // Per-connection state for onServicesDiscovered, reset when the link connects.
        private var refreshDone = false
        private var refreshAttempt = 0

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)
            loge(tag, "onServicesDiscovered(), status:$status")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Because of short-circuit evaluation, the counter only grows while the refresh
                // has not yet succeeded. If Tools.refresh returns true on the first try, discovery
                // restarts and the next callback registers. If it never succeeds, callbacks 1 to
                // 10 each refresh and rediscover, and the 11th (++refreshAttempt = 11) falls
                // through to registration. A failed discovery status does nothing.
                if (!refreshDone && ++refreshAttempt <= 10) {
                    refreshDone = Tools.refresh("onServicesDiscovered", gatt)
                    if (refreshDone) {
                        logd(tag, "restart discovery after refresh")
                    }
                    gatt.discoverServices()
                    return
                } else {
                    logi(tag, "onServicesDiscovered(), registerHealthData")
                    // Registration is deferred through postDelayed with its default delay, not run
                    // inside the binder callback.
                    postDelayed({
                        registerHealthData()
                    })
                }
            }
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            super.onDescriptorWrite(gatt, descriptor, status)
            loge(
                tag,
                "onDescriptorWrite - uuid: ${descriptor.uuid}, characteristic.uuid:${descriptor.characteristic?.uuid}, status:$status value: ${descriptor.value.toByteArrayString()}"
            )
            mUpgradeWork.otaCallback?.run {
                onDescriptorWrite(gatt, descriptor, status)
                return
            }

            // The elvis operator binds tighter than ==, so a descriptor with no characteristic
            // compares as null and never matches.
            if (descriptor.characteristic?.uuid ?: null == DATA_CHA_REP_UUID) {
                val descUuid = descriptor.uuid.toString()

                // Client Characteristic Configuration descriptor
                if (descUuid.lowercase() == "00002902-0000-1000-8000-00805f9b34fb") {

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Auth starts only while notifications are registered, not for writes made
                        // after unregisterHealth cleared the flag.
                        if (isHealthRegistered) {
                            doOemAuth()
                        }
                    }
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)

            // Only success starts service discovery. A failure is just logged, and no other step
            // is taken here, so the handshake stops at this point.
            when (status) {
                BluetoothGatt.GATT_SUCCESS -> {
                    loge(tag, "onMtuChanged success, mtu = $mtu")
                    gatt.discoverServices()
                }
                BluetoothGatt.GATT_FAILURE -> {
                    loge(tag, "onMtuChanged failure.")
                }
            }

            // Unlike the other events, the upgrade callback gets the MTU result after the normal
            // handling has already run.
            mUpgradeWork.otaCallback?.run {
                onMtuChanged(gatt, mtu, status)
                return
            }
        }
    }


    /**
     * Guards against enabling or disabling notification twice. It is set only when
     * BleManager.notify reports success.
     */
    private var isHealthRegistered = false

    /**
     * Derived from the device name on connect and cleared on disconnect.
     */
    var isRingWirelessType = false

    private fun unregisterHealth() {
        if (isHealthRegistered) {
            logi(tag, "unregisterHealth()")
            bleManager.notify("unregisterHealth()", DATA_SER_UUID, DATA_CHA_REP_UUID, false)
            isHealthRegistered = false
        }
    }

    private fun registerHealthData() {
        // A failed notify leaves the flag false, so a later call can try again. A repeat after
        // success is logged and ignored.
        if (!isHealthRegistered) {
            if (bleManager.notify(
                    "registerHealthData()",
                    DATA_SER_UUID,
                    DATA_CHA_REP_UUID,
                    true
                )
            ) {
                isHealthRegistered = true
                loge(tag, "registerHealthData - onNotifySuccess")
            } else {
                loge(tag, "registerHealthData - onNotifyFailure")
            }
        } else {
            logi(tag, "registerHealthData() has been done reject")
        }
    }

    /**
     * The workers hold this manager so they can write through writeData and call
     * nextTimestampSync. The upgrade worker instead talks to BleManager directly.
     */
    internal val mDeviceWork = DeviceWork(this)
    private val mHealthWorker = HealthWorker(this)
    private val mSettingsWorker = SettingsWorker(this)
    private val mSecurityWorker = SecurityWorker(this)
    private val mUpgradeWork = UpgradeWork(bleManager)

    override fun healthApi(): HealthApi {
        return mHealthWorker
    }

    override fun deviceApi(): DeviceApi {
        return mDeviceWork
    }

    override fun settingsApi(): SettingsApi {
        return mSettingsWorker
    }

    override fun upgradeApi(): UpgradeApi {
        return mUpgradeWork
    }

    private var mOnBleConnectionListener: OnBleConnectionListener? = null
    private var mOnSOSTriggerListener: OnSOSTriggerListener? = null

    override fun setOnBleConnectionListener(listener: OnBleConnectionListener?) {
        mOnBleConnectionListener = listener
    }

    override fun setOnSOSTriggerListener(listener: OnSOSTriggerListener?) {
        mOnSOSTriggerListener = listener
    }

    /**
     * bleState is read when the posted block runs, not when it is posted.
     */
    fun postBleState() {
        mOnBleConnectionListener?.run {
            post { onBleState(bleState) }
        }
    }

    /**
     * Handles reply frames (value[1] == -128), whose own command sits at value[2]. Commands are
     * compared as signed bytes, so values above 127 show up as negatives such as -16. Command 15
     * goes to three workers; commands that are not listed are ignored.
     */
    private fun doBackPack(value: ByteArray) {
        when (value[2].toInt()) { // cmd
            15 -> {
                mDeviceWork.backPack(value)
                mSecurityWorker.backPack(value)
                mSettingsWorker.backPack(value)
            }

            8,
            9,
            10,
            16,
            17,
            20,
            21,
            30,
            -16,
            -> {
                mDeviceWork.backPack(value)
            }

            5,
            14,
            12,
            13,
            -> {
                mHealthWorker.backPack(value)
            }

            32,
            2,
            3,
            22,
            26,
            29,
            60,
            61,
            57,
            -> {
                mSettingsWorker.backPack(value)
            }

            4 -> {
                mSettingsWorker.backPack(value)
                // The reply to the timestamp sync is the last step of the handshake. The pending
                // flag makes sure onBleReady is posted once per sync started by nextTimestampSync
                // and not for other command-4 replies.
                if (timestampSyncPending) {
                    timestampSyncPending = false
                    mOnBleConnectionListener?.run { postDelayed({ onBleReady() }) }
                }
            }
            25,
            52,
            53,
            -> {
                mSecurityWorker.backPack(value)
            }
        }
    }

    /**
     * Writes to the same data characteristic whose notifications feed parseReceiveValue.
     */
    fun writeData(data: ByteArray) {
        bleManager.write("writeData", DATA_SER_UUID, DATA_CHA_REP_UUID, data)
    }

    private var mLogResult: ((String) -> Unit)? = null

    /**
     * Set by nextTimestampSync and cleared either by the command-4 reply or by disconnect.
     */
    private var timestampSyncPending = false

    private fun parseReceiveValue(value: ByteArray) { // 解析设备端返回的命令
        // Frames that fail the CRC8 check are logged and dropped. Frames that pass are routed by
        // value[1]; unknown commands are ignored. Some commands, such as -121, are sent to several
        // workers, and each worker gets the same array.
        if (value.crc8Checker()) {
            when (value[1].toInt()) { // cmd
                -128 -> {
                    doBackPack(value)
                }

                -124,
                -123,
                -125,
                -127,
                -126,
                -111,
                -110,
                -> {
                    mHealthWorker.parseData(value)
                }

                -15,
                -122,
                -65,
                -> {
                    mDeviceWork.parseData(value)
                }

                -120,
                -> {
                    mDeviceWork.parseData(value)
                    mSettingsWorker.parseData(value)
                }

                -121,
                -> {
                    mDeviceWork.parseData(value)
                    mSettingsWorker.parseData(value)
                    mSecurityWorker.parseData(value)
                }

                -115,
                -114,
                -> {
                    mSecurityWorker.parseData(value)
                }

                -119 -> { // sos
                    // An SOS frame is not handed to any worker; it only notifies the listener.
                    mOnSOSTriggerListener?.run { post { onSOSTriggered() } }
                }

                -69,
                -68,
                -66,
                -> {
                    mHealthWorker.parseData(value)
                }

                -113 -> {
                    mSettingsWorker.parseData(value)
                }

                -86 -> {
                    mLogResult?.run { post { this(value.toByteArrayString()) } }
                }
            }
        } else {
            loge(tag, "crc check fail: ${value.toByteArrayString()}")
        }

    }


    /**
     * The security worker answers with a pair. With first = true, vendor verification starts after
     * 250 ms: status 2 continues to timestamp sync, 1 is only logged, -1 to -3 are reported, and
     * other statuses are ignored. With false, certification is skipped: 98 is reported on
     * debuggable builds only, and the sync goes ahead. With null, -4 is reported along with
     * second, and the handshake stops. These errors are reported by calling the listener directly,
     * not posted.
     */
    private fun doOemAuth() {
        mSecurityWorker.getOemCertificationEnabled {
            when (it.first) {
                true -> {
                    postDelayed(
                        {
                            mSecurityWorker.vendorVerifyForDevConnected { status ->
                                when (status) {
                                    2 -> {
                                        logi(tag, "OEM_CERTIFICATION_SUCCESSFUL")
                                        nextTimestampSync()
                                    }
                                    1 -> {
                                        logi(tag, "OEM_CERTIFICATION_START")
                                    }
                                    -3, -2, -1 -> {
                                        mOnBleConnectionListener?.onOEMCertificationError(status, null)
                                    }
                                }
                            }
                        },
                        250
                    )
                }
                false -> {
                    if (RingMediator.debuggable) {
                        mOnBleConnectionListener?.onOEMCertificationError(
                            98, "false"
                        )
                    }
                    nextTimestampSync()
                }
                null -> {
                    mOnBleConnectionListener?.onOEMCertificationError(
                        -4, it.second
                    )
                }
            }
        }
    }

    /**
     * The pending flag is raised before the delayed send so that the command-4 reply finishes the
     * handshake. The ring gets the phone's current wall-clock time 250 ms later, with no result
     * callback.
     */
    internal fun nextTimestampSync() {
        timestampSyncPending = true
        postDelayed(
            { mSettingsWorker.timestampSync(System.currentTimeMillis(), null) },
            250
        )
    }

}
