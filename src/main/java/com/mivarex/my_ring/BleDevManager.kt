/*
 * Keeps the app-wide state of the ring's Bluetooth link as LiveData: phone Bluetooth, location
 * service and permissions, bind state, connection state, battery and firmware data. One instance
 * is built by the companion init; its init block loads the stored bonded device, takes first
 * readings and registers itself as the CareRingManager connection listener. Connection events
 * update the LiveData and are forwarded to every registered OnBleConnectCb. Binding runs as a
 * chain of steps (checkBond, bind, timestamp sync, device info, serial number), each started from
 * the previous step's reply. Firmware reads and upgrades run on worker threads that wait on a
 * shared lock until the library reply notifies them.
 */
package com.mivarex.my_ring

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.location.LocationManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.MutableLiveData
import com.mivarex.my_ring.ota.FirmwareUpgradeResult
import com.mivarex.my_ring.ota.OtaUtility
import com.mivarex.my_ring.ota.UpgradeParam
import com.mivarex.my_ring.util.AccountSp
import com.mivarex.my_ring.util.handlerPostDelay
import com.mivarex.my_ring.util.handlerRemove
import com.mivarex.my_ring.util.isReachAndroidM
import com.mivarex.my_ring.util.isReachAndroidP
import com.mivarex.my_ring.util.isReachAndroidS
import com.mivarex.my_ring.util.checkDeniedPermissions
import com.mivarex.my_ring.util.loge
import com.mivarex.my_ring.util.logi
import com.mivarex.my_ring.util.md5Checker
import com.mivarex.my_ring.util.post
import com.mivarex.my_ring.util.postDelay
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import lib.linktop.carering.api.BleDevice
import lib.linktop.carering.api.CareRingManager
import lib.linktop.carering.api.OnBleConnectionListener
import lib.linktop.carering.api.OnBleScanCallback
import lib.linktop.carering.api.UpgradeResult

/**
 * The constructor is private, so the only instance comes from companion init; reading singleton
 * before init throws.
 */
class BleDevManager private constructor(private val app: Application) : OnBleConnectionListener {

    private val tag = "BleDevManager"

    /**
     * 手机的蓝牙是否可用
     */
    val bluetoothEnabled = MutableLiveData<Boolean>()

    /**
     * 手机的定位服务是否可用
     */
    val locationEnabled = MutableLiveData<Boolean>()

    /**
     * 手机是否拥有蓝牙相关权限
     */
    val permissionsGranted = MutableLiveData<Boolean>()

    /**
     * 是否绑定指定设备
     */
    val bindState = MutableLiveData(BIND_STATE_UNBIND)

    /**
     * <state, battery>
     */
    val batteryInfo = MutableLiveData(-3 to 0)

    /**
     * 当前蓝牙的连接状态
     */
    val bleState = MutableLiveData(BluetoothProfile.STATE_DISCONNECTED)

    /**
     * 该指环对应的 [BleDevice]，不管连接与否，都是可以获取到数据
     */
    val bondBleDevice = MutableLiveData<BleDevice?>(null)

    /**
     * 本地设备的固件版本
     */
    val firmwareVer = MutableLiveData<String?>(null)

    /**
     * 本地设备的序列号
     */
    val serialNumber = MutableLiveData<String?>(null)

    /**
     * 最新的固件数据
     */
    val newFirmwareInfo = MutableLiveData<UpgradeParam?>(null)

    /**
     * 当前正在准备连接的设备信息；
     *
     * 在点击扫描到的设备后修改该值，绑定后会将其赋给 [bondBleDevice]
     */
    var prepareBleDevice: BleDevice? = null

    /**
     * 申请 [Manifest.permission.ACCESS_FINE_LOCATION] 或
     * 蓝牙相关权限时被拒绝的权限
     */
    var dinedPermissions: Array<String>? = null

    /**
     * Listeners added by register and removed by unregister; every connection event and Bluetooth
     * or location change is sent to each in insertion order, and a listener added twice gets each
     * event twice.
     */
    private val callbacks = ArrayList<OnBleConnectCb>()

    /**
     * Set by upgrade and cleared on a -1 upgrade state, in failUpgrade, or on a disconnect while
     * Bluetooth is off; while true, onBleReady and a disconnect report the extra codes 100002 and
     * 100001 to upgradeResultCb.
     */
    var isUpgrading: Boolean = false //设置关于固件升级的完整的状态
    var needCheckUpgradeAgain: Boolean = false //对于检查固件，是否需要重新检查

    /**
     * Receives the library's upgrade results plus those extra codes; it is set to null once the
     * upgrade ends, so later events do not reach a finished caller.
     */
    internal var upgradeResultCb: ((UpgradeResult) -> Unit)? = null

    /**
     * true 表示已经注册电量上报
     */
    private var isRegisterBatteryCb = false
    /**
     * Monitor shared by the worker threads in loadFirmwareAndSerialNumber, checkUpgrade and
     * upgrade: the thread holds it, sends a library request and waits, and the reply callback
     * takes the same monitor and notifies to wake it.
     */
    private val locked = java.lang.Object()

    /**
     * true 表示正在连接
     */
    private var isConnecting = false

    /**
     * Runs 20 s after connectTimeout arms it unless STATE_CONNECTED removes it first; it drops the
     * attempt and clears isConnecting.
     */
    private val connectTimeoutRunnable = Runnable {
        CareRingManager.get().disconnect()
        isConnecting = false
    }

    /**
     * Set by factoryReset and invoked with 1 at the next DISCONNECTED event, whatever its cause,
     * then cleared so it fires once.
     */
    private var cbFactoryReset: ((Int) -> Unit)? = null

    /**
     * Set by reboot; the next DISCONNECTED clears it and schedules connectByAddress after 1 s.
     */
    private var isRebooting = false
    /**
     * Non-null while a checkUpgrade thread runs, which makes further checkUpgrade calls return at
     * once.
     */
    private var upgradeThread: Thread? = null

    /**
     * The stored bonded device is loaded before registering as listener, so connection events
     * already find it in bondBleDevice.
     */
    init {
        refreshStorageBleDevice()
        checkBluetoothEnabled()
        checkLocationServiceEnabled()
        checkPermissionGranted()
        CareRingManager.get().setOnBleConnectionListener(this)
    }

    /**
     * Writes only when the value changed, so observers are not notified again with the same value.
     */
    private fun checkBluetoothEnabled() {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE)
                as BluetoothManager).adapter
        val enabled = adapter.isEnabled

        if (bluetoothEnabled.value != enabled) {
            bluetoothEnabled.value = enabled
        }
    }

    /**
     * Location only matters from Android M up to, but not including, S; outside that range it
     * counts as enabled. P and above ask isLocationEnabled, M to O ask the GPS provider. On any
     * change, including turning on, listeners get onBluetoothOrLocationDisabled(false), while the
     * Bluetooth receiver passes true.
     */
    private fun checkLocationServiceEnabled() {
        val enabled = if (isReachAndroidM() && !isReachAndroidS()) {
            val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (isReachAndroidP()) {
                manager.isLocationEnabled
            } else {
                manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            }
        } else {
            true
        }

        if (locationEnabled.value != enabled) {
            locationEnabled.value = enabled
            callbacks.forEach { it.onBluetoothOrLocationDisabled(false) }
        }
    }

    /**
     * S and above need BLUETOOTH_CONNECT and BLUETOOTH_SCAN, M to R need ACCESS_FINE_LOCATION,
     * older versions need nothing; granted means checkDeniedPermissions returned null, and its
     * result is kept in dinedPermissions.
     */
    fun checkPermissionGranted() {
        val granted = if (isReachAndroidS()) {
            val deniedList = checkDeniedPermissions(
                app,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
            dinedPermissions = deniedList
            deniedList == null
        } else if (isReachAndroidM()) {
            val deniedList = checkDeniedPermissions(app, Manifest.permission.ACCESS_FINE_LOCATION)
            dinedPermissions = deniedList
            deniedList == null
        } else {
            true
        }

        if (permissionsGranted.value != granted) {
            permissionsGranted.value = granted
        }
    }

    /**
     * Each condition compares with true, so a value not yet set counts as false. Example: on
     * Android 10 with Bluetooth on and permissions granted but location off, this returns false;
     * on Android 12 the same phone returns true.
     */
    fun canScanAndConnectBleDevice(): Boolean {
        return if (isReachAndroidS()) {
            bluetoothEnabled.value == true
                    && permissionsGranted.value == true
        } else if (isReachAndroidM()) {
            bluetoothEnabled.value == true
                    && locationEnabled.value == true
                    && permissionsGranted.value == true
        } else {
            bluetoothEnabled.value == true
        }
    }

    /**
     * On STATE_OFF, listeners are told only on the change from null or true, but the disconnect
     * and state reset always run. Calling onBleState and onBleConnectedDevice directly makes
     * listeners see the disconnect at once, and clearing isRegisterBatteryCb makes the next
     * getData read the battery again. STATE_ON only updates the flag and does not reconnect; an
     * intent without the extra gives 0 and matches neither branch.
     */
    private val mBluetoothEnabledStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                BluetoothAdapter.STATE_OFF -> {
                    if (bluetoothEnabled.value == null || bluetoothEnabled.value == true) {
                        bluetoothEnabled.value = false
                        callbacks.forEach { it.onBluetoothOrLocationDisabled(true) }

                        loge("STATE_OFF")
                    }

                    CareRingManager.get().disconnect()
                    onBleState(BluetoothProfile.STATE_DISCONNECTED)
                    onBleConnectedDevice(null)
                    isConnecting = false
                    isRegisterBatteryCb = false
                }

                BluetoothAdapter.STATE_ON -> {
                    if (bluetoothEnabled.value == null || bluetoothEnabled.value == false) {
                        bluetoothEnabled.value = true

                        loge("STATE_ON")
                    }
                }
            }
        }
    }

    /**
     * Keyed by the class name of the registering Context, so two contexts of the same class share
     * one entry and the later one replaces the earlier observer.
     */
    private val mGpsMonitorMap = HashMap<String, ContentObserver>()

    /**
     * Each call registers the same receiver object with the given context, so each register must
     * be paired with unregister on that same context.
     */
    fun register(context: Context, listener: OnBleConnectCb) {
        callbacks.add(listener)

        context.registerReceiver(
            mBluetoothEnabledStateReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )

        // The location observer is only needed in the M to R range where
        // checkLocationServiceEnabled reads a real value.
        if (isReachAndroidM() && !isReachAndroidS()) {
            val mContentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) {
                    super.onChange(selfChange)

                    checkLocationServiceEnabled()
                }
            }

            mGpsMonitorMap[context.javaClass.name] = mContentObserver
            context.contentResolver.registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
                false,
                mContentObserver
            )
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver was not registered on
     * this context.
     */
    fun unregister(context: Context, listener: OnBleConnectCb) {
        callbacks.remove(listener)

        context.unregisterReceiver(mBluetoothEnabledStateReceiver)

        if (isReachAndroidM() && !isReachAndroidS()) {
            mGpsMonitorMap.getOrDefault(context.javaClass.name, null)?.run {
                context.contentResolver.unregisterContentObserver(this)
                mGpsMonitorMap.remove(context.javaClass.name)
            }
        }
    }

    /**
     * Asks the ring whether it is bound. Bound with the same address as the stored bond and
     * isSetupNew false gives BIND_STATE_BOUND_BY_MYSELF; any other bound case, including a
     * matching address with isSetupNew true, gives BIND_STATE_BOUND_BY_OTHERS. Unbound gives
     * BIND_STATE_BINDING and starts bind after 500 ms. The result is written with setValue, which
     * LiveData allows only on the main thread.
     */
    fun checkBond(isSetupNew: Boolean) {
        CareRingManager.get().deviceApi().getBindState { bound ->
            val bindState = if (bound) {
                val oldAddress = bondBleDevice.value?.device?.address
                val newAddress = prepareBleDevice?.device?.address

                if (oldAddress == newAddress && !isSetupNew) {
                    BIND_STATE_BOUND_BY_MYSELF
                } else {
                    BIND_STATE_BOUND_BY_OTHERS
                }
            } else {
                postDelay({ bind() }, 500)
                BIND_STATE_BINDING
            }

            this.bindState.value = bindState
        }
    }

    /**
     * Second bind step: sets the ring's clock to the phone's current time, then moves on to
     * reading device info.
     */
    private fun syncTimestampInBindProcess() {
        CareRingManager.get().settingsApi().timestampSync(System.currentTimeMillis()) {
            postDelay(::getDeviceInfoInBindProcess)
        }
    }

    /**
     * Stores the firmware version in AccountSp only; firmwareVer is updated later by
     * loadFirmwareAndSerialNumber.
     */
    private fun getDeviceInfoInBindProcess() {
        CareRingManager.get().deviceApi().getDeviceInfo { info ->
            AccountSp.singleton.putBondBleDeviceFirmwareVersion(info.firmwareVersion)
            postDelay(::getDeviceSnInBindProcess)
        }
    }

    /**
     * Last bind step; BIND_STATE_BOUND_BY_MYSELF is posted only after the serial number is stored,
     * and postValue is used so this works off the main thread.
     */
    private fun getDeviceSnInBindProcess() {
        CareRingManager.get().deviceApi().getSN {
            AccountSp.singleton.putSerialNumber(it)
            bindState.postValue(BIND_STATE_BOUND_BY_MYSELF)
        }
    }

    /**
     * A null code or any code of -1 or below ends binding with a disconnect and
     * BIND_STATE_TIMEOUT; e.g. -1 times out while 0 succeeds. On success the prepared device
     * becomes the bonded device, is persisted, and the timestamp step runs 200 ms later.
     */
    private fun bind() {
        CareRingManager.get().deviceApi().bind { code ->
            if ((code ?: -1) <= -1) {
                CareRingManager.get().disconnect()
                bindState.postValue(BIND_STATE_TIMEOUT)
            } else {
                bondBleDevice.value = prepareBleDevice
                AccountSp.singleton.putBondBleDevice(prepareBleDevice)
                postDelay({ syncTimestampInBindProcess() }, 200)
            }
        }
    }

    /**
     * Connects to the device picked from a scan; does nothing when prepareBleDevice is null. The
     * timeout is armed before the connect call, and unlike connectByAddress there is no
     * isConnecting guard.
     */
    fun connect() {
        prepareBleDevice?.let {
            isConnecting = true
            connectTimeout()

            CareRingManager.get().connect(it.device.address)
        }
    }

    /**
     * Reconnects to the stored bond; the isConnecting guard keeps attempts from overlapping. With
     * no bonded device nothing happens and isConnecting stays false.
     */
    fun connectByAddress() {
        if (isConnecting) return

        loge(tag, "connectByAddress ${bondBleDevice.value}")
        bondBleDevice.value?.let { device ->
            isConnecting = true

            // If a direct connect by address is refused, falls back to a 20 s scan and connects
            // when the bonded address shows up.
            if (!CareRingManager.get().connect(device.device.address)) {
                loge(tag, "connectByAddress unavailable")
                CareRingManager.get().startScan(20 * 1000, object : OnBleScanCallback {
                    override fun onScanning(result: BleDevice) {
                        if (result.device.address == device.device.address) {
                            CareRingManager.get().connect(result.device)
                            // The timeout is armed only once the address is found during the scan.
                            connectTimeout()
                        }
                    }

                    // When the scan ends, reporting DISCONNECTED clears isConnecting and, through
                    // onBleState, tells listeners the connect failed.
                    override fun onScanFinished() {
                        loge(tag, "onScanFinished")
                        onBleState(BluetoothProfile.STATE_DISCONNECTED)
                    }
                })
            } else {
                loge(tag, "connectByAddress available")
                connectTimeout()
            }
        }
    }

    /**
     * Only bindState changes here; bleState follows when the library reports the disconnect.
     */
    fun disconnect() {
        CareRingManager.get().disconnect()
        bindState.value = BIND_STATE_UNBIND
    }

    fun reboot() {
        CareRingManager.get().deviceApi().reboot()
        // The flag makes the disconnect caused by the reboot trigger a reconnect.
        isRebooting = true
    }

    /**
     * @param cb 目前 cb.invoke() 传过来的值都是 1
     */
    fun factoryReset(cb: ((Int) -> Unit)?) {
        // The reply to reset is not used; completion is taken to be the next disconnect, which
        // invokes the stored callback.
        cbFactoryReset = cb
        CareRingManager.get().deviceApi().reset(null)
    }

    /**
     * Any exception while reading the stored device is treated as having no bonded device.
     */
    fun refreshStorageBleDevice() {
        bondBleDevice.value = try {
            AccountSp.singleton.getBondBleDevice()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The first value of batteryInfo marks the link: -3 disconnected, -2 connecting, -1 connected
     * with battery unknown, 0 or 1 once a reading arrived. Example: connected with (-3, 0) becomes
     * (-1, 0) before getData, while (1, 80) is kept.
     */
    fun refresh() {
        when (bleState.value) {
            BluetoothProfile.STATE_CONNECTED -> {
                loge(tag, "refresh() STATE_CONNECTED")

                if (batteryInfo.value == null || (batteryInfo.value?.first ?: 0) < -1)
                    batteryInfo.value = -1 to 0

                getData()
            }

            // Disconnected: shows connecting and starts a reconnect to the stored bond.
            BluetoothProfile.STATE_DISCONNECTED -> {
                loge(tag, "refresh() connect to device address ${bondBleDevice.value}")

                batteryInfo.value = -2 to 0
                connectByAddress()
            }

            BluetoothProfile.STATE_CONNECTING -> {
                loge(tag, "refresh() STATE_CONNECTING")

                batteryInfo.value = -2 to 0
            }
        }
    }

    /**
     * The first call after each connect reads the battery and starts the history load once;
     * isRegisterBatteryCb is cleared on every disconnect. Later calls skip the battery and only
     * load history. A state of 1 maps to first value 1, any other state to 0, with the level as
     * second value.
     */
    fun getData() {
        if (!isRegisterBatteryCb) {
            CareRingManager.get().deviceApi().getBatteryInfo { info ->
                batteryInfo.value = if (info.state == 1) 1 to info.level else 0 to info.level

                if (!isRegisterBatteryCb) {
                    isRegisterBatteryCb = true

                    loadHistoricalData()
                }

                AccountSp.singleton.isNotificationEnabled
            }
        } else {
            loadHistoricalData()
        }
    }

    /**
     * Requests stored history from the ring through a posted call.
     */
    private fun loadHistoricalData() {
        postDelay({
            CareRingManager.get().healthApi().getHistoricalData(null, false)
        })
    }

    /**
     * Cached values are shown first; the ring is asked only while connected.
     */
    fun loadFirmwareAndSerialNumber() {
        firmwareVer.value = AccountSp.singleton.getBondBleDeviceFirmwareVersion()
        serialNumber.value = AccountSp.singleton.getSerialNumber()
        if (bleState.value != BluetoothProfile.STATE_CONNECTED) {
            return
        }
        // Worker thread, so it can block: the device info request must finish before the serial
        // number request is sent.
        Thread {
            synchronized(locked) {
                CareRingManager.get().deviceApi().getDeviceInfo { info ->
                    firmwareVer.postValue(info.firmwareVersion)
                    AccountSp.singleton.putBondBleDeviceFirmwareVersion(info.firmwareVersion)
                    // refreshStorageBleDevice uses setValue, so it is posted to the main thread
                    // from this callback.
                    post { refreshStorageBleDevice() }
                    synchronized(locked) {
                        locked.notify()
                    }
                }
                // wait releases locked, which lets the callback's synchronized block run and
                // notify; the thread then continues.
                locked.wait()
            }
            // Leaves 80 ms between the two device requests.
            Thread.sleep(80)
            CareRingManager.get().deviceApi().getSN {
                AccountSp.singleton.putSerialNumber(it)
                serialNumber.postValue(it)
            }
        }.start()
    }

    override fun onBleConnectedDevice(device: BluetoothDevice?) {
        loge(tag, "onBleConnectedDevice:${device?.address}")
        callbacks.forEach { it.onBleConnectedDevice(device) }
    }

    /**
     * While upgrading, a ready link after the post-upgrade reconnect is reported as
     * UpgradeResult(100002, 0), and the callback is then dropped.
     */
    override fun onBleReady() {
        callbacks.forEach { it.onBleReady() }

        loge("$tag onBleReady, isUpgrading ? $isUpgrading, upgradeResultCb $upgradeResultCb")

        if (isUpgrading) {
            upgradeResultCb?.invoke(UpgradeResult(100002, 0))
            upgradeResultCb = null
        }
    }

    /**
     * The LiveData is set before listeners run, so they read the new state.
     */
    override fun onBleState(state: Int) {
        loge("$tag onBleState $state")
        bleState.value = state
        callbacks.forEach { it.onBleState(state) }

        when (state) {
            // Connected: cancels the pending timeout, ends the attempt and shows battery as
            // unknown until getData reads it.
            BluetoothProfile.STATE_CONNECTED -> {
                handlerRemove(connectTimeoutRunnable)
                isConnecting = false
                batteryInfo.value = -1 to 0
            }

            BluetoothProfile.STATE_DISCONNECTED -> {
                // A fail is reported only if a connect attempt was in progress.
                if (isConnecting) callbacks.forEach { it.onBleConnectFail() }

                isConnecting = false
                batteryInfo.value = -3 to 0

                if (isRebooting) {
                    isRebooting = false
                    postDelay({ connectByAddress() }, 1000)
                }

                isRegisterBatteryCb = false

                cbFactoryReset?.invoke(1)
                cbFactoryReset = null

                // During an upgrade with Bluetooth on, the drop is reported as
                // UpgradeResult(100001, 0) and a reconnect follows after 1 s; with Bluetooth off
                // the upgrade ends without a report.
                if (isUpgrading) {
                    if (bluetoothEnabled.value == true) {
                        upgradeResultCb?.invoke(UpgradeResult(100001, 0))

                        postDelay({ connectByAddress() }, 1000)
                    } else {
                        isUpgrading = false
                        upgradeResultCb = null
                    }
                }
            }
        }
    }

    override fun onOEMCertificationError(code: Int, error: String?) {
        callbacks.forEach { it.onOEMCertificationError(code, error) }
        RingMediator.isAppForeground()
    }

    /**
     * Runs at most one check at a time. The stored version is used first; if none is stored and
     * the ring is connected, it is read from the ring while the thread waits. If neither gives a
     * version, the empty value is passed on as is.
     */
    fun checkUpgrade() {
        if (upgradeThread != null) return
        val thread = Thread {
            var localVersion = AccountSp.singleton.getBondBleDeviceFirmwareVersion() ?: ""
            if (localVersion.length == 0) {
                when (bleState.value) {
                    //蓝牙已连接时，从设备获取固件版本
                    BluetoothProfile.STATE_CONNECTED -> {
                        synchronized(locked) {
                            CareRingManager.get().deviceApi().getDeviceInfo { info ->
                                localVersion = info.firmwareVersion
                                AccountSp.singleton.putBondBleDeviceFirmwareVersion(localVersion)
                                synchronized(locked) {
                                    locked.notify()
                                }
                            }
                            locked.wait()
                        }
                    }
                }
            }

            //检查固件版本
            RingPluginDeposit.checkNewFirmware(localVersion)

            // Cleared by the worker itself, so a new check can start only after this one finished.
            upgradeThread = null
        }
        upgradeThread = thread
        thread.start()
    }

    /**
     * Refuses a second concurrent upgrade. The flag and callback are set before the thread starts,
     * so events arriving meanwhile already see them. The thread gets the version, queries the
     * server, saves and checks the image, then starts the library upgrade.
     */
    fun upgrade(upgradeResult: FirmwareUpgradeResult, cb: ((UpgradeResult) -> Unit)?) {
        if (isUpgrading) {
            loge("now is upgrading, why comes here ???")
            return
        }

        isUpgrading = true
        upgradeResultCb = cb
        Thread {
            var localVersion = AccountSp.singleton.getBondBleDeviceFirmwareVersion() ?: ""
            if (localVersion.length == 0) {
                when (bleState.value) {
                    //蓝牙已连接时，从设备获取固件版本
                    BluetoothProfile.STATE_CONNECTED -> {
                        synchronized(locked) {
                            CareRingManager.get().deviceApi().getDeviceInfo { info ->
                                localVersion = info.firmwareVersion
                                AccountSp.singleton.putBondBleDeviceFirmwareVersion(localVersion)
                                synchronized(locked) {
                                    locked.notify()
                                }
                            }
                            locked.wait()
                        }
                    }
                }
            }

            //检查固件版本，等待结果
            val result = OtaUtility.queryFirmwareUpgrade(localVersion, upgradeResult)
            val status = result.first
            val respData = result.second
            loge("checkUpgrade, oldVer $localVersion, status: $status")
            // Only status 200 with data counts; otherwise upgradeParam is null and failUpgrade
            // ends the upgrade. The fourth field holds the image bytes.
            val upgradeParam = if (status == 200 && respData != null) {
                //保存固件文件
                val filePath = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                // Saved as device_ota.img in the app's external Documents folder, replacing any
                // earlier download.
                val file = File(filePath, "device_ota.img")
                if (file.exists()) {
                    file.delete()
                }
                val fileStream = FileOutputStream(file)
                val bufWrite = BufferedOutputStream(fileStream)
                bufWrite.write(respData.fourth)
                bufWrite.flush()
                bufWrite.close()
                logi("checkUpgrade, ota file save path: ${file.path}")
                UpgradeParam(
                    localVersion,
                    respData.first,
                    respData.second,
                    respData.third,
                    file.path
                )
            } else {
                null
            }
            //检查下载过程是否有异常
            if (upgradeParam == null) {
                failUpgrade()
                return@Thread
            }

            //设置升级参数
            OtaUtility.otaParam = upgradeParam

            //检查数据完整性和数据合法性
            val path = upgradeParam.path
            // The saved file is read back, so the check covers the bytes on disk. The MD5 compare
            // ignores case and the length must match exactly; e.g. an expected size of 120000 with
            // 119000 bytes read fails.
            val firmFileInputStream = FileInputStream(path)
            val firmData = firmFileInputStream.use { it.readBytes() }
            val firmDataLength = firmData.size
            val md5 = md5Checker(firmData, firmData.size)
            if (!md5.equals(upgradeParam.md5, ignoreCase = true)
                || upgradeParam.size != firmDataLength
            ) {
                //如果数据不完整或数据不合法，直接返回
                loge("file check fail, need md5 = ${upgradeParam.md5}, but = $md5," +
                            " need file size = ${upgradeParam.size}, but = $firmDataLength")
                failUpgrade()
                return@Thread
            }

            //开始升级
            synchronized(locked) {
                // Each result goes to upgradeResultCb. State -1 ends the upgrade; state 3
                // schedules a reboot after 1 s while isUpgrading stays true, so the following
                // disconnect and ready events report 100001 and 100002.
                CareRingManager.get().upgradeApi()
                    .upgrade(path, null) { result ->
                        when (result.state) {
                            -1 -> {
                                isUpgrading = false
                            }
                            3 -> {
                                postDelay({ CareRingManager.get().upgradeApi().reboot() }, 1000)
                            }
                        }

                        upgradeResultCb?.invoke(result)
                        if (!isUpgrading) {
                            upgradeResultCb = null
                        }

                        // The thread waiting below wakes on the first result and ends, and later
                        // results still reach this callback.
                        synchronized(locked) {
                            locked.notify()
                        }
                    }
                locked.wait()
            }
        }.start()
    }

    /**
     * A failed query, download or file check reports UpgradeResult(-1, -2) on the main looper (its
     * receiver removes LiveData observers) and ends the upgrade.
     */
    private fun failUpgrade() {
        isUpgrading = false
        // The callback is captured before it is cleared, so the posted call still has it while
        // later events find null.
        val cb = upgradeResultCb
        upgradeResultCb = null
        post { cb?.invoke(UpgradeResult(-1, -2)) }
    }

    /**
     * Removing first makes each call restart the 20 s window instead of stacking timeouts.
     */
    private fun connectTimeout() {
        handlerRemove(connectTimeoutRunnable)
        handlerPostDelay(connectTimeoutRunnable, 20 * 1000)
    }

    /**
     * checkBluetoothAddress accepts only the colon-separated form with uppercase hex digits;
     * anything else throws before the adapter is used.
     */
    @Throws(IllegalArgumentException::class)
    fun findDeviceByAddress(address: String): BluetoothDevice {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw IllegalArgumentException("address is invalid, please check !!!")
        }

        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE)
                as BluetoothManager).adapter
        return adapter.getRemoteDevice(address)
    }

    /**
     * The bind constants are the values stored in bindState.
     */
    companion object {
        /**
         * 未绑定
         */
        const val BIND_STATE_UNBIND = 0

        /**
         * 绑定超时
         */
        const val BIND_STATE_TIMEOUT = -1

        /**
         * 已经绑定第三方设备，且不是自己
         */
        const val BIND_STATE_BOUND_BY_OTHERS = 1

        /**
         * 正在绑定自己
         */
        const val BIND_STATE_BINDING = 2

        /**
         * 已经绑定自己的设备
         */
        const val BIND_STATE_BOUND_BY_MYSELF = 3

        private var bleDevManager: BleDevManager? = null
        /**
         * The !! throws NullPointerException if init has not been called yet.
         */
        val singleton
            get() = bleDevManager!!

        /**
         * Calling init again builds a new instance, whose init block registers it as the
         * connection listener in place of the old one.
         */
        fun init(app: Application) {
            bleDevManager = BleDevManager(app)
        }
    }
}
