/*
 * Implements IHwSDK for one ring model by driving the ring SDK, and initSDK must run first to set
 * the SDK context, start MMKV and register the callbacks. Most calls turn a callback-style SDK
 * request into a suspend function with suspendCancellableCoroutine, and handler classes in this
 * package resume them; a few waits are capped at 15 seconds. Scan hits and OTA progress go to
 * Flutter through HwDispatcher's notification sender. The bound device's address and name and the
 * heart-rate interval are persisted through HwPersistence.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.mivarex.gswellness.hardware.composer.aizo.diagnosis.AizoHealthSyncTask
import com.mivarex.gswellness.hardware.composer.aizo.diagnosis.AizoSleepSyncTask
import com.mivarex.gswellness.hardware.composer.aizo.diagnosis.AizoStepSyncJob
import com.mivarex.gswellness.hardware.composer.base.IHwSDK
import com.mivarex.gswellness.hardware.composer.constants.OtaUpgradeStep
import com.mivarex.gswellness.hardware.composer.constants.TouchVideoOpMode
import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.hardware.composer.control.HwPersistence
import com.mivarex.gswellness.hardware.composer.huadu.utils.HDTimeUtils
import com.mivarex.gswellness.hardware.composer.model.DailySportData
import com.mivarex.gswellness.hardware.composer.model.DeviceFeatures
import com.mivarex.gswellness.hardware.composer.model.DeviceInfo
import com.mivarex.gswellness.hardware.composer.model.DeviceState
import com.mivarex.gswellness.hardware.composer.model.DeviceTouchState
import com.mivarex.gswellness.hardware.composer.model.ExerciseGoal
import com.mivarex.gswellness.hardware.composer.model.OtaProgressNotification
import com.mivarex.gswellness.hardware.composer.model.OtaUpgradeInfo
import com.mivarex.gswellness.hardware.composer.model.OtaUpgradeNotification
import com.mivarex.gswellness.hardware.composer.model.ScanDeviceItem
import com.mivarex.gswellness.hardware.composer.model.SportRequest
import com.mivarex.gswellness.hardware.composer.model.UserData
import com.obdevex.aizo.ext.macToDevice
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.battery.PowerState
import com.obdevex.ringsdk.be.BleRequestUtil
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.be.isBond
import com.obdevex.ringsdk.be.removeBond2
import com.obdevex.ringsdk.be.setHrInterval
import com.obdevex.ringsdk.bean.DeviceOtaInfo
import com.obdevex.ringsdk.bean.DeviceSmartTouchMode
import com.obdevex.ringsdk.bean.ExBluetoothDevice
import com.obdevex.ringsdk.callback.DeviceOtaQueryCallback
import com.obdevex.ringsdk.callback.DeviceOtaResultCallback
import com.obdevex.ringsdk.callback.OnBluetoothSearchListener
import com.obdevex.ringsdk.callback.PowerStateCallback
import com.obdevex.ringsdk.deviceSet
import com.obdevex.ringsdk.getInstantPowerState
import com.obdevex.ringsdk.ota.OtaManager
import com.obdevex.ringsdk.reportDeviceOtaInfo
import com.obdevex.ringsdk.userinfo.UserInfo
import com.obdevex.ringsdk.userinfo.UserManager
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.math.roundToInt

/**
 * The "aizo" ring through the com.obdevex ring SDK. Results that the ring sends later arrive in the
 * callback classes of this package; events go to Flutter through HwDispatcher's sender.
 */
class AizoSDKImpl : IHwSDK {
    companion object {
        const val TAG = "AizoSDKImpl"
        /**
         * The limit in milliseconds on waits in syncDeviceState, syncSportRecord and
         * getTouchState; when it runs out they return the cached state, null and null.
         */
        private const val REPLY_TIMEOUT = 15_000L
        /**
         * One day in milliseconds, 86 400 000, used to step back whole days from now.
         */
        private const val DAY = 24 * 60 * 60 * 1000L
    }

    /**
     * The last power state read from the ring. syncDeviceState returns it when the ring does not
     * answer in time, and a fresh reading keeps its connectCode.
     */
    var mDeviceState: DeviceState? = null

    /**
     * Created on first use through SportTaskProvider, so no sport task exists until a sport call
     * needs one.
     */
    private val sportTask by lazy(SportTaskProvider)
    private val stepSyncJob = AizoStepSyncJob()
    private val connectCallback = ConnectCallback(this)

    override suspend fun initSDK(context: Context): Int {
        // Stores the application context rather than the given one, so the SDK does not hold on to
        // an activity.
        ServiceSdkCommandV2.context = context.applicationContext
        MMKV.initialize(context)
        // Adds the device-config callback only if none of that type is registered, so a repeated
        // initSDK does not stack duplicates.
        if (Constant.deviceConfigCallback.none { it is InitDeviceConfigCallback }) {
            Constant.deviceConfigCallback.add(InitDeviceConfigCallback())
        }
        DeviceManager.addCallback(connectCallback)
        stepSyncJob.startJob()
        return 0
    }

    override fun removeBoundDevice(address: String) {
        // Removes the system bond first and then the SDK's record of the device, notifies
        // listeners and re-adds connectCallback. The saved address and name are cleared last.
        removeBond2(address)
        DeviceManager.delDevice()
        DeviceManager.notifyUnboundDevice()
        DeviceManager.addCallback(connectCallback)
        HwPersistence.instance().remove("connect_device_mac")
        HwPersistence.instance().remove("connect_device_name")
    }

    /**
     * Returns whether system bonding was accepted to start, not whether it finished; pairingDevice
     * waits for the outcome.
     */
    override suspend fun boundDevice(address: String): Boolean = macToDevice(address)!!.createBond()

    override suspend fun checkDevicePaired(macAddress: String): Boolean = isBond(macAddress)

    /**
     * Suspends until the system broadcasts a bond result for this address: BOND_BONDED passes true
     * to the handler, BOND_NONE passes false, and other states keep waiting. An already bonded
     * device completes at once, and a refused createBond completes with false.
     */
    override suspend fun pairingDevice(macAddress: String): Boolean = suspendCancellableCoroutine { cont ->
        val context = ServiceSdkCommandV2.context
        val handler = PairingDeviceResultHandler(cont)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                @Suppress("DEPRECATION")
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // Bond broadcasts cover every device, so events for other addresses are dropped,
                // and the address comparison ignores letter case.
                if (!macAddress.equals(device?.address, true)) return
                when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
                    BluetoothDevice.BOND_BONDED -> handler(true)
                    BluetoothDevice.BOND_NONE -> handler(false)
                    else -> return
                }
                // runCatching covers the case where cancellation has already unregistered the
                // receiver.
                runCatching { context.unregisterReceiver(this) }
            }
        }
        // Registered before bonding starts, so a fast bond-state change is not missed.
        context.registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
        cont.invokeOnCancellation { runCatching { context.unregisterReceiver(receiver) } }
        // An already bonded device sends no state change, so it is resolved here directly.
        if (isBond(macAddress)) handler(true) else if (!macToDevice(macAddress)!!.createBond()) handler(false)
    }

    /**
     * Saves the name and address before connecting, and returns true once the request is made,
     * without waiting for the link.
     */
    override suspend fun connect(deviceName: String, macAddress: String): Boolean {
        HwPersistence.instance().encodeString("connect_device_name", deviceName)
        HwPersistence.instance().encodeString("connect_device_mac", macAddress)
        DeviceManager.connect(macAddress)
        return true
    }

    override suspend fun disconnect(deviceName: String, macAddress: String): Boolean {
        if (!DeviceManager.isConnect()) return true
        DeviceManager.disconnect()
        return true
    }

    override suspend fun startScan(scanMode: Int): Boolean {
        // Each device found is pushed to Flutter as a ScanDeviceItem with name, MAC and RSSI. The
        // function returns true right after starting, and start and end only log.
        BtHelper.startScan(object : OnBluetoothSearchListener {
            override fun start() {
                Log.i(TAG, "scan start")
            }

            override fun search(bluetoothDevice: ExBluetoothDevice) =
                HwDispatcher.instance().notificationSender()
                    .onScanNotification(ScanDeviceItem(bluetoothDevice.name, bluetoothDevice.mac, bluetoothDevice.rssi))

            override fun end() {
                Log.i(TAG, "scan end")
            }
        })
        return true
    }

    override suspend fun stopScan() = BtHelper.stopScan()

    override suspend fun syncDeviceInfo(): DeviceInfo? {
        // Without the ring's about data, DeviceInfo.INVALID is returned. Otherwise the versions,
        // serial and codes come from that data and the address comes from DeviceManager.
        val about = DeviceManager.watchAbout ?: return DeviceInfo.INVALID
        return DeviceInfo(about.sfVersion, DeviceManager.mac, about.serialNumber, about.customerCode, about.hwModel)
    }

    override suspend fun syncDeviceState(): DeviceState? {
        // While disconnected, a fixed state is returned without asking the ring and without
        // changing mDeviceState.
        if (!DeviceManager.isConnect()) return DeviceState(-3, 0, -7)
        // The callback is added before the request is launched, so the reply cannot come unseen.
        // It removes itself on the first reply, and cancellation or the timeout also removes it.
        val power = withTimeoutOrNull(REPLY_TIMEOUT) {
            suspendCancellableCoroutine<PowerState> { cont ->
                val callback = object : PowerStateCallback {
                    override fun PowerState(state: PowerState) {
                        Constant.powerStateCallback.remove(this)
                        // isActive drops a reply that arrives after the timeout has cancelled the
                        // wait.
                        if (cont.isActive) cont.resume(state, onCancellation = SyncDeviceStateErrorHandler2)
                    }
                }
                Constant.powerStateCallback.add(callback)
                cont.invokeOnCancellation { Constant.powerStateCallback.remove(callback) }
                DeviceManager.aLifeScope.launch { getInstantPowerState() }
            }
        } ?: return mDeviceState
        // Charging state and level come from the reply, and connectCode is kept from the previous
        // state, or -2 when there is none.
        mDeviceState = DeviceState(power.state, power.level, mDeviceState?.connectCode ?: -2)
        return mDeviceState
    }

    /**
     * Missing profile fields fall back to gender 1, birth 0, height 0 and weight 0, and weight is
     * converted to Float. SetUserProfileCallback resumes the call, with no timeout.
     */
    override suspend fun setUserProfile(user: UserData): Boolean = suspendCancellableCoroutine { cont ->
        UserManager.setUserInfo(
            UserInfo(user.gender ?: 1, user.birth ?: 0L, user.height ?: 0, (user.weight ?: 0).toFloat()),
            SetUserProfileCallback(cont)
        )
    }

    /**
     * Returns null when disconnected or when no reply comes within 15 seconds. The reply's
     * distance is divided by 100 and kcal is rounded, so 12.6 becomes 13; the record is stamped
     * with the current time.
     */
    override suspend fun syncSportRecord(lastSyncTime: Long): DailySportData? {
        if (!DeviceManager.isConnect()) return null
        return withTimeoutOrNull(REPLY_TIMEOUT) {
            suspendCancellableCoroutine { cont ->
                ServiceSdkCommandV2.getStepData { step, kcal, distance ->
                    val data = DailySportData(System.currentTimeMillis(), step, distance / 100, kcal.roundToInt())
                    if (cont.isActive) cont.resume(data, onCancellation = SyncSportRecordErrorHandler1)
                }
            }
        }
    }

    /** The first day to sync and how many days follow it, at most a week back. */
    private fun syncDays(lastSyncTime: Long): Pair<Long, Int> {
        // The start is now minus diff whole days, so a diff of 3 gives now − 3 × 86 400 000 ms;
        // diff is also passed on as the day count.
        val now = System.currentTimeMillis()
        val diff = HDTimeUtils.dayDifference(lastSyncTime, now)
        return Pair(now - diff * DAY, diff)
    }

    private fun syncHealth(lastSyncTime: Long) {
        val (start, diff) = syncDays(lastSyncTime)
        // Returns without waiting; completion is only logged.
        AizoHealthSyncTask(start, diff) { Log.i(TAG, "health sync finished [$it]") }.startSync(start)
    }

    /**
     * SpO2, heart rate, HRV and temperature all map to syncHealth, so each of these calls starts
     * its own health sync over the same days.
     */
    override suspend fun syncSpo2Record(lastSyncTime: Long) = syncHealth(lastSyncTime)

    override suspend fun syncHrRecord(lastSyncTime: Long) = syncHealth(lastSyncTime)

    override suspend fun syncHrvRecord(lastSyncTime: Long) = syncHealth(lastSyncTime)

    override suspend fun syncTempRecord(lastSyncTime: Long) = syncHealth(lastSyncTime)

    override suspend fun syncSleepRecord(lastSyncTime: Long) {
        val (start, diff) = syncDays(lastSyncTime)
        // Uses the same day window as the health sync, and completion is only logged.
        AizoSleepSyncTask(start, diff) { Log.i(TAG, "sleep sync finished [$it]") }.startSync(start)
    }

    /**
     * Naps are covered by the sleep sync, so this starts a full sleep sync.
     */
    override suspend fun syncNapRecord(lastSyncTime: Long) = syncSleepRecord(lastSyncTime)

    /** Training type 1 heart rate, 2 blood oxygen, 3 temperature; the ring measures temperature as 6. */
    private fun deviceMeasureType(type: Int) = if (type == 3) 6 else type

    override suspend fun startTraining(type: Int): Boolean {
        // The measure callback for this type is added before the start command is sent. The call
        // returns true when requestHex gives a non-null reply.
        Constant.measureCallback.add(StartTrainingMeasureCallback(type))
        return BtHelper.requestHex(
            BleRequestUtil.getMesurementStart(deviceMeasureType(type).toByte()), byteArrayOf(0x31, 0x51)
        ) != null
    }

    override suspend fun stopTraining(type: Int): Boolean {
        Constant.measureCallback.add(StopTrainingMeasureCallback(type))
        return BtHelper.requestHex(
            BleRequestUtil.getMesurementStop(deviceMeasureType(type).toByte()), byteArrayOf(0x31, 0x51)
        ) != null
    }

    /**
     * Starts only when the task allows it. Data sync begins only after a successful start, and the
     * start result is returned either way.
     */
    override suspend fun sportStart(request: SportRequest): Boolean {
        if (!sportTask.isSportCanStart()) return false
        val started = sportTask.sportStart(request)
        if (started) sportTask.startSportSyncData()
        return started
    }

    override suspend fun sportPause(): Boolean = sportTask.sportPause()

    override suspend fun sportStop(): Boolean = sportTask.sportStop()

    override suspend fun sportResume(): Boolean = sportTask.sportResume()

    override suspend fun checkSportStatus(): Boolean = sportTask.isSportCanStart()

    override suspend fun resetSportStatus(): Boolean = sportTask.resetSportStatus()

    override suspend fun setHrMonitorTime(seconds: Int): Boolean {
        // Persisted first, then sent to the ring only when connected; while disconnected the call
        // returns true.
        HwPersistence.instance().encodeInt("hr_monitor_time", seconds)
        return if (DeviceManager.isConnect()) setHrMeasureTime(seconds) else true
    }

    suspend fun setHrMeasureTime(seconds: Int): Boolean = suspendCancellableCoroutine { cont ->
        DeviceManager.setHrInterval(seconds, SetHrMeasureTimeCallback(cont))
    }

    /**
     * Queries the ring's OTA info and reports the first package to Flutter, using 0, empty strings
     * or size 0 when the list is empty. Returns true only when upgradable is 1.
     */
    override suspend fun otaCheck(): Boolean = coroutineScope {
        val info = suspendCancellableCoroutine<DeviceOtaInfo> { cont ->
            DeviceManager.aLifeScope.launch {
                reportDeviceOtaInfo(object : DeviceOtaQueryCallback {
                    override fun OnDeviceOtaQueryResponse(info: DeviceOtaInfo) {
                        if (cont.isActive) cont.resume(info)
                    }
                }, DeviceManager.getFirmwareParams())
            }
        }
        val pack = info.OtaPackageList.firstOrNull()
        // packsize is text parsed to Long, so "1024" gives 1024 and a non-number gives 0.
        HwDispatcher.instance().notificationSender().otaUpgradeNotification(
            OtaUpgradeNotification(info.upgradable == 1, pack?.updatemode ?: 0, pack?.downurl ?: "",
                pack?.version ?: "", pack?.desc_en ?: "", "", pack?.packsize?.toLongOrNull() ?: 0L)
        )
        info.upgradable == 1
    }

    /**
     * Returns true as soon as OTA starts. Progress goes out as events: ENTRY_OTA at 0 first, then
     * STEP_OTA with each value, ending in STEP_FINISH at 100 on success or INVALID with the
     * failure code.
     */
    override suspend fun otaUpgrade(info: OtaUpgradeInfo): Boolean {
        val sender = HwDispatcher.instance().notificationSender()
        sender.otaProgressNotification(OtaProgressNotification(OtaUpgradeStep.ENTRY_OTA, 0))
        OtaManager.startOta(info.filePath, object : DeviceOtaResultCallback {
            override fun onFail(code: Int) =
                sender.otaProgressNotification(OtaProgressNotification(OtaUpgradeStep.INVALID, code))

            override fun onProgress(progress: Int) =
                sender.otaProgressNotification(OtaProgressNotification(OtaUpgradeStep.STEP_OTA, progress))

            override fun onSuccess() =
                sender.otaProgressNotification(OtaProgressNotification(OtaUpgradeStep.STEP_FINISH, 100))
        })
        return true
    }

    /**
     * These three return fixed values, -1, -1 and 0.0, without contacting the ring.
     */
    override suspend fun sleepScore(lastSyncTime: Long): Int = -1

    override suspend fun holisticScore(lastSyncTime: Long): Int = -1

    override suspend fun syncBreathRate(lastSyncTime: Long): Double = 0.0

    override suspend fun updateTouchWorkingState(touchWorkingState: Int): Boolean = suspendCancellableCoroutine { cont ->
        DeviceManager.setTouchWorkState(touchWorkingState, UpdateTouchWorkingStateCallback(cont))
    }

    override suspend fun fetchTouchWorkingState(): Int? = suspendCancellableCoroutine { cont ->
        DeviceManager.getTouchWorkState(FetchTouchStateCallback(cont))
    }

    override suspend fun supportedFeatures(): DeviceFeatures? = null

    /**
     * Takes a hex string and parses each two-character pair in base 16, so "0A1F" gives the bytes
     * 0x0A and 0x1F. An odd length leaves a last chunk of one character, and a non-hex character
     * throws NumberFormatException.
     */
    override suspend fun execCmd(bytes: String): Boolean =
        BtHelper.requestHex(bytes.chunked(2).map { it.toInt(16).toByte() }.toByteArray()) != null

    override suspend fun factoryReset(): Boolean = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation(FactoryResetErrorHandler)
        // deviceSet gets code 1 here and 4 in reboot, and each is launched on the SDK's lifecycle
        // scope.
        DeviceManager.aLifeScope.launch { deviceSet(1, FactoryResetCallback(cont)) }
    }

    override suspend fun reboot(): Boolean = suspendCancellableCoroutine { cont ->
        DeviceManager.aLifeScope.launch { deviceSet(4, RebootCallback(cont)) }
    }

    /**
     * Returns null when the ring does not answer within 15 seconds.
     */
    override suspend fun getTouchState(): DeviceTouchState? = withTimeoutOrNull(REPLY_TIMEOUT) {
        suspendCancellableCoroutine { cont -> DeviceManager.getDeviceSmartTouchMode(DeviceSmartTouchCallback(cont)) }
    }

    override suspend fun setTouchState(state: DeviceTouchState): Boolean = suspendCancellableCoroutine { cont ->
        DeviceManager.setDeviceSmartTouchMode(DeviceSmartTouchMode(state.touchSwitch, state.touchMode), SetTouchStateCallback(cont, state))
    }

    override suspend fun setTouchVideoOpMode(mode: TouchVideoOpMode): Boolean = suspendCancellableCoroutine { cont ->
        DeviceManager.sendTouchVideoOpMode(mode.opMode, SetTouchVideoOpModeCallback(cont))
    }

    override suspend fun getTouchVideoOpMode(): TouchVideoOpMode? = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation(GetTouchVideoOpModeIgnoredFailure)
        DeviceManager.getTouchVideoOpMode(GetTouchVideoOpModeCallback(cont))
    }

    override suspend fun clearUserProfile() = Unit

    override suspend fun setExerciseGoal(goal: ExerciseGoal) = Unit
}
