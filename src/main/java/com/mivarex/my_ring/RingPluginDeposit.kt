/*
 * Forwards ring, sleep and health data to a Flutter MethodChannel and offers commands that drive
 * the ring manager, view models and account storage. initialize must run first: it stores the
 * channel and attaches forever-observers to LiveData in MainViewModel, SleepMonitor,
 * BleDevManager, TrainingUtility and RingMediator. Each observer serializes its value, with Gson,
 * toJSON or JSONObject, into a map and invokes a named channel method. Commands for profiles,
 * detail loading, training, scanning, permissions and firmware upgrade report back through the
 * same channel. Shared state is the channel, the scan-empty flag, the permission-requested flag
 * and the current upgrade observer; finalize nulls the channel, which silences every send.
 */
package com.mivarex.my_ring

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import com.mivarex.my_ring.bean.MeasureResult
import com.mivarex.my_ring.db.AppDatabase
import com.mivarex.my_ring.db.BonusPoint
import com.mivarex.my_ring.home.DailyViewModel
import com.mivarex.my_ring.ota.FirmwareUpgradeResult
import com.mivarex.my_ring.ota.OtaUtility
import com.mivarex.my_ring.settings.calcSleepData
import com.mivarex.my_ring.settings.exportHisData
import com.mivarex.my_ring.settings.exportSleepData
import com.mivarex.my_ring.settings.importHisData
import com.mivarex.my_ring.sleep.FtcData
import com.mivarex.my_ring.sleep.QueryResultTransfer
import com.mivarex.my_ring.sleep.SleepDataTransferAcceptor
import com.mivarex.my_ring.sleep.SleepMonitor
import com.mivarex.my_ring.sleep.SleepValueViewModel
import com.mivarex.my_ring.sleep.SleepValueWithTagViewModel
import com.mivarex.my_ring.util.AccountSp
import com.mivarex.my_ring.util.DataCleanManager
import com.mivarex.my_ring.util.DetailCard
import com.mivarex.my_ring.util.GLog
import com.mivarex.gswellness.hardware.composer.utils.GsonUtils
import com.mivarex.my_ring.util.HistogramCard
import com.mivarex.my_ring.util.NapBonusCard
import com.mivarex.my_ring.util.SP_KEY_SIGN_IN_ACCOUNT
import com.mivarex.my_ring.util.SP_KEY_SIGN_IN_TOKEN
import com.mivarex.my_ring.util.Score
import com.mivarex.my_ring.util.SleepDetailCard
import com.mivarex.my_ring.util.SleepNapCard
import com.mivarex.my_ring.util.StatusCard
import com.mivarex.my_ring.util.asCalendar
import com.mivarex.my_ring.util.asSimpleDateFormat
import com.mivarex.my_ring.util.checkDeniedPermissions
import com.mivarex.my_ring.util.isReachAndroidM
import com.mivarex.my_ring.util.isReachAndroidS
import com.mivarex.my_ring.util.isTrue
import com.mivarex.my_ring.util.loge
import com.mivarex.my_ring.util.logi
import com.mivarex.my_ring.util.post
import com.mivarex.my_ring.util.toFormat
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import lib.linktop.carering.api.BleDevice
import lib.linktop.carering.api.CareRingManager
import lib.linktop.carering.api.OnBleScanCallback
import org.json.JSONObject

object RingPluginDeposit : SleepDataTransferAcceptor {

    private const val TAG = "RingPluginDeposit"

    // 记录上次上传的时间戳
    val lastUploadTs = AtomicLong(0)

    /**
     * Set back to true when each scan starts and cleared by the first found device, so
     * onScanFinished can report whether that scan found anything.
     */
    private var deviceListEmpty = true

    /**
     * Lives as long as the process, since this is an object. After the first permission request it
     * sends later requests to app settings unless the system asks for a rationale.
     */
    private var bluetoothPermissionRequested = false

    /**
     * Holds the observer most recently attached by upgradeFirmware, so the next call can detach it
     * before attaching a new one.
     */
    private var upgradeObserver: Observer<Pair<Int, Int>?>? = null

    /**
     * Null before initialize and after finalize. Every send is wrapped in mChannel?.let, so while
     * it is null events are dropped rather than queued.
     */
    private var mChannel: MethodChannel? = null

    val channel: MethodChannel?
        get() = mChannel

    /**
     * Most Score, StatusCard, HistogramCard and NapBonusCard observers below share this shape. A
     * non-null value becomes a Gson string under "data". A null value still invokes the method,
     * but with an empty map, so the receiver must handle a missing "data" key.
     */
    private val readinessCompositeScoreObserver = Observer<Score?> {
        GLog.e(TAG, "receive readinessCompositeScore: $it")
        val arguments = mutableMapOf<String, Any>()
        it?.let {
            val value = GsonUtils.toJson(it)
            arguments.put("data", value)
        }
        mChannel?.let { channel ->
            channel.invokeMethod("readinessCompositeScore", arguments)
        }
    }

    private val sleepCompositeScoreObserver = Observer<Score?> {
        GLog.e(TAG, "receive sleepCompositeScore: $it")
        val arguments = mutableMapOf<String, Any>()
        it?.let {
            val value = GsonUtils.toJson(it)
            arguments.put("data", value)
        }
        mChannel?.let { channel ->
            channel.invokeMethod("sleepCompositeScore", arguments)
        }
    }

    private val napBonusObserver = Observer<NapBonusCard?> {
        GLog.e(TAG, "receive napBonus: $it")
        val arguments = mutableMapOf<String, Any>()
        it?.let {
            val value = GsonUtils.toJson(it)
            arguments.put("data", value)
        }
        mChannel?.let { channel ->
            channel.invokeMethod("napBonus", arguments)
        }
    }

    /**
     * The step count is sent as text, not a number: 8421 becomes "steps" -> "8421". A null value
     * sends an empty map.
     */
    private val lastStepDataLdObserver = Observer<Int?> {
        GLog.e(TAG, "receive lastStepDataLd: $it")
        val arguments = mutableMapOf<String, Any>()
        it?.let {
            arguments.put("steps", "$it")
        }
        mChannel?.let { channel ->
            channel.invokeMethod("lastStepDataLd", arguments)
        }
    }

    private val sleepStatusObserver = Observer<StatusCard?> {
        GLog.e(TAG, "receive sleepStatus: $it")
        val arguments = mutableMapOf<String, Any>()
        it?.let {
            val value = GsonUtils.toJson(it)
            arguments.put("data", value)
        }
        mChannel?.let { channel ->
            channel.invokeMethod("sleepStatus", arguments)
        }
    }

    private val qualitySleepStatusObserver = Observer<StatusCard?> {
        GLog.e(TAG, "receive qualitySleepStatus: $it")
        val arguments = mutableMapOf<String, Any>()
        it?.let {
            val value = GsonUtils.toJson(it)
            arguments.put("data", value)
        }
        mChannel?.let { channel ->
            channel.invokeMethod("qualitySleepStatus", arguments)
        }
    }

    /**
     * The triple is split into three keys. The first two lists are each Gson-encoded on their own,
     * and the third element, the nap total, goes through as a raw Long.
     */
    private val sleepDetailListObserver = Observer<Triple<List<SleepDetailCard>, List<SleepNapCard>, Long>?> {
        GLog.e(TAG, "receive sleepDetailList: $it")
        val arguments = mutableMapOf<String, Any>()
        it?.let {
            val sleepDetailCardList = GsonUtils.toJson(it.first)
            arguments.put("sleepDetailCardList", sleepDetailCardList)
            val sleepNapCardList = GsonUtils.toJson(it.second)
            arguments.put("sleepNapCardList", sleepNapCardList)
            arguments.put("napTotalDuration", it.third)
        }
        mChannel?.let { channel ->
            channel.invokeMethod("sleepDetailList", arguments)
        }
    }

    private val hrLdObserver = Observer<HistogramCard?> {
        GLog.e(TAG, "receive hrLd: $it")
        val arguments = mutableMapOf<String, Any>()
        it?.let {
            val value = GsonUtils.toJson(it)
            arguments.put("data", value)
        }
        mChannel?.let { channel ->
            channel.invokeMethod("hrLd", arguments)
        }
    }

    private val hrDipStatusObserver = Observer<StatusCard?> {
        GLog.e(TAG, "receive hrDipStatus: $it")
        val arguments = mutableMapOf<String, Any>()
        it?.let {
            val value = GsonUtils.toJson(it)
            arguments.put("data", value)
        }
        mChannel?.let { channel ->
            channel.invokeMethod("hrDipStatus", arguments)
        }
    }

    private val spo2HealthStatusObserver = Observer<Score?> {
        GLog.e(TAG, "receive spo2HealthStatusObserver: $it")
        val arguments = mutableMapOf<String, Any>()
        it?.let {
            val value = GsonUtils.toJson(it)
            arguments.put("data", value)
        }
        mChannel?.let { channel ->
            channel.invokeMethod("spo2HealthStatus", arguments)
        }
    }

    private val brHealthStatusObserver = Observer<Score?> {
        GLog.e(TAG, "receive brHealthStatus: $it")
        val arguments = mutableMapOf<String, Any>()
        it?.let {
            val value = GsonUtils.toJson(it)
            arguments.put("data", value)
        }
        mChannel?.let { channel ->
            channel.invokeMethod("brHealthStatus", arguments)
        }
    }

    private val deepSleepStatusObserver = Observer<StatusCard?> {
        GLog.e(TAG, "receive deepSleepStatus: $it")
        val arguments = mutableMapOf<String, Any>()
        it?.let {
            val value = GsonUtils.toJson(it)
            arguments.put("data", value)
        }
        mChannel?.let { channel ->
            channel.invokeMethod("deepSleepStatus", arguments)
        }
    }

    /**
     * Detail cards are encoded with their own toJSON() rather than Gson; the hrv and tempFlu
     * observers below do the same.
     */
    private val hrDetailObserver = Observer<DetailCard?> {
        GLog.e(TAG, "receive hrDetail: $it")
        val arguments = mutableMapOf<String, Any>()
        it?.let {
            val value = it.toJSON()
            arguments.put("data", value)
        }
        mChannel?.let { channel ->
            channel.invokeMethod("hrDetail", arguments)
        }
    }

    private val hrvDetailObserver = Observer<DetailCard?> {
        GLog.e(TAG, "receive hrvDetail: $it")
        val arguments = mutableMapOf<String, Any>()
        it?.let {
            val value = it.toJSON()
            arguments.put("data", value)
        }
        mChannel?.let { channel ->
            channel.invokeMethod("hrvDetail", arguments)
        }
    }

    private val tempFluDetailObserver = Observer<DetailCard?> {
        GLog.e(TAG, "receive tempFluDetail: $it")
        val arguments = mutableMapOf<String, Any>()
        it?.let {
            val value = it.toJSON()
            arguments.put("data", value)
        }
        mChannel?.let { channel ->
            channel.invokeMethod("tempFluDetail", arguments)
        }
    }

    /**
     * Uses the same channel method as onAcceptTransfer but with fixed timeType 0 and dataType 8.
     * dataType 8 is also the value loadDetailData routes to loadFtcData.
     */
    private val ftcListWrapObserver = Observer<FtcData?> {
        GLog.e(TAG, "receive ftcListWrap: $it")
        val arguments = mutableMapOf<String, Any>()
        it?.let {
            val timeType = 0
            arguments.put("timeType", timeType)
            val dataType = 8
            arguments.put("dataType", dataType)
            val json = GsonUtils.toJson(it)
            arguments.put("json", json)
        }
        mChannel?.let { channel ->
            channel.invokeMethod("onReceiveDetailData", arguments)
        }
    }

    /**
     * Packs the pair into one JSON string: Pair(1, 75) becomes data =
     * {"connectState":1,"batteryLevel":75}. Unlike the card observers, no null check is made on
     * the pair.
     */
    private val connectStateObserver = Observer<Pair<Int, Int>> {
        GLog.e(TAG, "receive connect state: $it")
        val arguments = mutableMapOf<String, Any>()
        val json = JSONObject()
        json.put("connectState", it.first)
        json.put("batteryLevel", it.second)
        val value = json.toString()
        arguments.put("data", value)
        mChannel?.let { channel ->
            channel.invokeMethod("receiveConnectState", arguments)
        }
    }
    /**
     * The progress integer is sent unchanged under "value". refreshData reads the same LiveData
     * and only reconnects when it is 0.
     */
    private val syncProgressObserver = Observer<Int> { progress ->
        GLog.e(TAG, "receive progress: $progress")
        val arguments = mutableMapOf<String, Any>()
        arguments.put("value", progress)
        mChannel?.let { channel ->
            channel.invokeMethod("updateSyncProgress", arguments)
        }
    }

    /**
     * Runs on every bleState change, including the current value delivered at registration. The
     * training is cancelled before the receiver is told, and the report always carries type 0,
     * whatever type was started.
     */
    private val trainingObserver = Observer<Int> {
        if (it != 2) { // 设备连接断开的情况下取消培训
            if (TrainingUtility.get().isTrainingRequested) { // 是否请求了培训
                val arguments = mutableMapOf<String, Any>()
                val code = -1
                arguments.put("code", code)
                val type = 0
                arguments.put("type", type)
                TrainingUtility.get().cancelTraining()
                mChannel?.let { channel ->
                    channel.invokeMethod("onTrainingEnd", arguments)
                }
            }
        }
    }

    /**
     * The success path shares "onTrainingEnd" with the failures, which send code -1 or -2, so the
     * receiver tells them apart by code. avgSpo2 falls back to 0, so the key is always present.
     */
    private val measureResultObserver = Observer<MeasureResult> {
        val arguments = mutableMapOf<String, Any>()
        val code = 0
        arguments.put("code", code)
        val type = it.type
        arguments.put("type", type)
        val hr = it.lowestHr
        arguments.put("hr", hr)
        val ftc = it.ftc
        arguments.put("ftc", ftc)
        val avgSpo2 = it.avgSpo2
        if (avgSpo2 != null) {
            arguments.put("avgSpo2", avgSpo2)
        } else {
            arguments.put("avgSpo2", 0)
        }
        mChannel?.let { channel ->
            channel.invokeMethod("onTrainingEnd", arguments)
        }
    }

    /**
     * Sends the first-record timestamp as a raw Long under "ts".
     */
    private val firstRecordTsObserver = Observer<Long> { ts ->
        val arguments = mutableMapOf<String, Any>()
        arguments.put("ts", ts)
        mChannel?.let { channel ->
            channel.invokeMethod("firstRecordTs", arguments)
        }
    }

    /**
     * The channel is stored before any observer is attached, because observeForever delivers a
     * LiveData's current value at once. With mChannel still null, those first values would be
     * dropped.
     */
    fun initialize(channel: MethodChannel) {
        GLog.i(TAG, "plugin deposit initialize")
        mChannel = channel
        MainViewModel.get().readinessCompositeScore.observeForever(readinessCompositeScoreObserver)
        MainViewModel.get().sleepCompositeScore.observeForever(sleepCompositeScoreObserver)
        MainViewModel.get().napBonus.observeForever(napBonusObserver)
        MainViewModel.get().lastStepDataLd.observeForever(lastStepDataLdObserver)
        MainViewModel.get().sleepStatus.observeForever(sleepStatusObserver)
        MainViewModel.get().qualitySleepStatus.observeForever(qualitySleepStatusObserver)
        MainViewModel.get().sleepDetailList.observeForever(sleepDetailListObserver)
        MainViewModel.get().hrLd.observeForever(hrLdObserver)
        MainViewModel.get().hrDipStatus.observeForever(hrDipStatusObserver)
        MainViewModel.get().spo2HealthStatus.observeForever(spo2HealthStatusObserver)
        MainViewModel.get().brHealthStatus.observeForever(brHealthStatusObserver)
        MainViewModel.get().deepSleepStatus.observeForever(deepSleepStatusObserver)
        MainViewModel.get().hrDetail.observeForever(hrDetailObserver)
        MainViewModel.get().hrvDetail.observeForever(hrvDetailObserver)
        MainViewModel.get().tempFluDetail.observeForever(tempFluDetailObserver)
        MainViewModel.get().progress.observeForever(syncProgressObserver)
        // SleepMonitor is initialized before this object registers as its acceptor and before its
        // ftcListWrap is observed.
        SleepMonitor.initialize()
        SleepMonitor.registerTripleExAcceptor(this)
        SleepMonitor.ftcListWrap.observeForever(ftcListWrapObserver)
        BleDevManager.singleton.batteryInfo.observeForever(connectStateObserver)
        TrainingUtility.get().measureResultLd.observeForever(measureResultObserver)
        BleDevManager.singleton.bleState.observeForever(trainingObserver)
        RingMediator.firstRecordTs.observeForever(firstRecordTsObserver)
        // These two calls run last, after every observer is attached.
        BleDevManager.singleton.loadFirmwareAndSerialNumber()
        BleDevManager.singleton.checkUpgrade()
    }

    /**
     * Forwards the transfer's timeType, dataType and resultJson unchanged. A null transfer still
     * invokes "onReceiveDetailData", with an empty map.
     */
    override fun onAcceptTransfer(transfer: QueryResultTransfer?) {
        GLog.e(TAG, "receive sleepListWrap: $transfer")
        val arguments = mutableMapOf<String, Any>()
        transfer?.let {
            val timeType = it.timeType
            arguments.put("timeType", timeType)
            val dataType = it.dataType
            arguments.put("dataType", dataType)
            val json = it.resultJson
            arguments.put("json", json)
        }
        mChannel?.let { channel ->
            channel.invokeMethod("onReceiveDetailData", arguments)
        }
    }

    /**
     * The in-memory token is updated together with both persisted keys, and only then is the
     * stored BLE device refreshed.
     */
    fun saveUserProfile(token: String, account: String) {
        RingMediator.signInToken = token
        RingMediator.putSpValue(SP_KEY_SIGN_IN_TOKEN, token)
        RingMediator.putSpValue(SP_KEY_SIGN_IN_ACCOUNT, account)
        BleDevManager.singleton.refreshStorageBleDevice()
    }

    /**
     * Clears the in-memory token and both stored keys only; the bond device, firmware version and
     * serial number stay until clearBondDevice runs.
     */
    fun clearUserProfile() {
        RingMediator.signInToken = ""
        RingMediator.removeSpKeys(SP_KEY_SIGN_IN_TOKEN)
        RingMediator.removeSpKeys(SP_KEY_SIGN_IN_ACCOUNT)
    }

    /**
     * Routes by dataType: 0, 1 and 2 go to loadSleepDurationData; 3, 5 and 6 go to loadSleepData;
     * 4 and 9 go to DailyViewModel. 8 loads FTC data and ignores timeType. Any other value, such
     * as 7, does nothing.
     */
    fun loadDetailData(timeType: Int, dataType: Int) {
        when (dataType) {
            0 ->
                SleepValueViewModel.get().loadSleepDurationData(timeType, dataType)
            1 ->
                SleepValueViewModel.get().loadSleepDurationData(timeType, dataType)
            2 ->
                SleepValueViewModel.get().loadSleepDurationData(timeType, dataType)
            3 ->
                SleepValueViewModel.get().loadSleepData(timeType, dataType)
            5 ->
                SleepValueViewModel.get().loadSleepData(timeType, dataType)
            6 ->
                SleepValueViewModel.get().loadSleepData(timeType, dataType)
            4 ->
                DailyViewModel.get().loadData(timeType, dataType)
            9 ->
                DailyViewModel.get().loadData(timeType, dataType)
            8 ->
                SleepValueWithTagViewModel.get().loadFtcData()
            else -> { }
        }
    }

    /**
     * Stores the offset in AccountSp; the sleep variant below works the same way with its own key.
     */
    fun updateHistoricalUploadOffsetTs(offsetTs: Long) {
        AccountSp.singleton.historicalUploadOffsetTs = offsetTs
    }

    fun updateSleepUploadOffsetTs(offsetTs: Long) {
        AccountSp.singleton.sleepUploadOffsetTs = offsetTs
    }

    /**
     * The "checkFirmwareUpgrade" call is passed to post instead of being made inline; the local
     * version travels as "localVersion".
     */
    fun checkNewFirmware(localVer: String) {
        post {
            val arguments = mutableMapOf<String, Any>()
            arguments.put("localVersion", localVer)
            mChannel?.let { channel ->
                channel.invokeMethod("checkFirmwareUpgrade", arguments)
            }
        }
    }

    /**
     * bleState must be exactly 2; a null or any other state reports code -1 with the requested
     * type and returns without starting.
     */
    fun startTraining(type: Int) {
        val bleState = BleDevManager.singleton.bleState.value
        if (bleState == null || bleState != 2) {
            val arguments = mutableMapOf<String, Any>()
            val code = -1
            arguments.put("code", code)
            arguments.put("type", type)
            mChannel?.let { channel ->
                channel.invokeMethod("onTrainingEnd", arguments)
            }
            return
        }
        // A connect state of 1, which upgradeFirmware marks as charging, reports code -2. With a
        // null batteryInfo the check passes: bleState 2 and batteryInfo null still start training.
        val batteryInfo = BleDevManager.singleton.batteryInfo.value
        if (batteryInfo != null && batteryInfo.first == 1) {
            val arguments = mutableMapOf<String, Any>()
            val code = -2
            arguments.put("code", code)
            arguments.put("type", type)
            mChannel?.let { channel ->
                channel.invokeMethod("onTrainingEnd", arguments)
            }
            return
        }
        TrainingUtility.get().startTraining(type)
    }

    fun cancelTraining() {
        TrainingUtility.get().cancelTraining()
    }

    /**
     * The ring is disconnected before the bond device (in memory and stored), firmware version and
     * serial number are cleared.
     */
    fun clearBondDevice() {
        BleDevManager.singleton.disconnect()
        BleDevManager.singleton.bondBleDevice.value = null
        BleDevManager.singleton.prepareBleDevice = null
        AccountSp.singleton.putBondBleDevice(null)
        AccountSp.singleton.putBondBleDeviceFirmwareVersion("")
        AccountSp.singleton.putSerialNumber("")
    }

    /**
     * selectedDay is assigned before loadHistorical is called, so a synchronous read of it during
     * the load sees the new day.
     */
    fun selectDay(time: Long) {
        MainViewModel.get().selectedDay.value = time.asCalendar()
        MainViewModel.get().loadHistorical(0L)
    }

    fun retryConnect() {
        BleDevManager.singleton.refresh()
    }

    /**
     * Any Exception from the cleanup is printed and swallowed, so callers get no sign of failure.
     */
    fun clearAllData() {
        try {
            DataCleanManager.cleanApplicationData(RingMediator.context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * initDayCount runs whether or not Bluetooth and location are on. The reconnect step runs only
     * when both are enabled and progress is exactly 0; a null or non-zero progress skips it.
     */
    fun refreshData() {
        MainViewModel.get().initDayCount()
        if (BleDevManager.singleton.locationEnabled.isTrue() &&
            BleDevManager.singleton.bluetoothEnabled.isTrue()) {
            GLog.e(TAG, "onStart refresh data")
            MainViewModel.get().refreshStatusCard()
            val progress = MainViewModel.get().progress.value
            if (progress != null && progress == 0) {
                val arguments = HashMap<String, Any?>()
                mChannel?.let { channel ->
                    channel.invokeMethod("dismissReconnect", arguments)
                }
                BleDevManager.singleton.refresh()
            }
        } else {
            GLog.e(TAG, "onStart Bluetooth Or Location Disabled")
            // bluetoothOff tells which setting blocked the refresh. With Bluetooth on and location
            // off it is false, and with Bluetooth off it is true.
            val arguments = mapOf<String, Any?>("bluetoothOff" to !BleDevManager.singleton.bluetoothEnabled.isTrue())
            mChannel?.let { channel ->
                channel.invokeMethod("onBluetoothOrLocationDisabled", arguments)
            }
        }
    }

    fun exportHisDataToLocal() {
        exportHisData(RingMediator.context, null, null)
    }

    fun exportSleepDataToLocal() {
        exportSleepData(RingMediator.context, null, null)
    }

    fun importHisDataFromLocal() {
        importHisData(RingMediator.context, null)
    }

    fun calcSleepDataFromHistorical() {
        calcSleepData(RingMediator.context)
    }

    /**
     * Without the permission this only requests it; the user has to call again once it is granted.
     * The enable intent is sent without checking whether Bluetooth is already on.
     */
    fun enableBluetooth() {
        try {
            if (!checkBluetoothPermission()) {
                requestPermission()
            } else {
                RingMediator.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            }
        } catch (e: InterruptedException) {
            Log.e(TAG, "enableBluetooth", e)
        }
    }

    @SuppressLint("InlinedApi")
    private fun checkBluetoothPermission(): Boolean {
        // Permission counts as granted when checkDeniedPermissions returns null. Android 12 and
        // later check BLUETOOTH_CONNECT, Android 6 to 11 check BLUETOOTH, and older versions
        // always pass.
        return if (isReachAndroidS()) {
            checkDeniedPermissions(RingMediator.context, Manifest.permission.BLUETOOTH_CONNECT) == null
        } else if (isReachAndroidM()) {
            checkDeniedPermissions(RingMediator.context, Manifest.permission.BLUETOOTH) == null
        } else {
            true
        }
    }

    /**
     * The system dialog is shown on the first request in this process or when a rationale is due. Otherwise, or when there is no top
     * activity, app settings open instead. Below Android 6 with an activity nothing happens, but
     * enableBluetooth never gets here on those versions.
     */
    @SuppressLint("InlinedApi")
    private fun requestPermission() {
        val activity = RingMediator.topActivity
        if (activity != null) {
            val requestCode = 1010
            if (isReachAndroidS()) {
                val shouldShowRequestPermissionRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.BLUETOOTH_CONNECT
                    )
                if (shouldShowRequestPermissionRationale || !bluetoothPermissionRequested) {
                    bluetoothPermissionRequested = true
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                        requestCode
                    )
                } else {
                    goDetailSettings()
                }
            } else if (isReachAndroidM()) {
                val shouldShowRequestPermissionRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.BLUETOOTH
                    )
                if (shouldShowRequestPermissionRationale || !bluetoothPermissionRequested) {
                    bluetoothPermissionRequested = true
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.BLUETOOTH),
                        requestCode
                    )
                } else {
                    goDetailSettings()
                }
            }
        } else {
            goDetailSettings()
        }
    }

    private fun goDetailSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // A "package" URI with this app's package name opens this app's own details page in system
        // settings.
        val uri: Uri = Uri.fromParts("package", RingMediator.context.packageName, null)
        intent.data = uri
        RingMediator.startActivity(intent)
    }

    /**
     * If a scan is already running, the call does nothing and no onScanFinished comes from it.
     */
    fun startScan(rescan: Boolean) {
        if (!CareRingManager.get().isScanning()) {
            deviceListEmpty = true
            CareRingManager.get().startScan(20_000, object : OnBleScanCallback {

                // Name and address come from the platform device; color and size come from the
                // library's BleDevice, and size is sent under the key "ftc".
                override fun onScanning(result: BleDevice) {
                    val empty = deviceListEmpty
                    if (empty) {
                        deviceListEmpty = false
                    }
                    val arguments = mutableMapOf<String, Any?>()
                    val name = result.device.name
                    arguments.put("name", name)
                    val macAddress = result.device.address
                    arguments.put("macAddress", macAddress)
                    val color = result.color
                    arguments.put("color", color)
                    val ftc = result.size
                    arguments.put("ftc", ftc)
                    mChannel?.let { channel ->
                        channel.invokeMethod("onDeviceFound", arguments)
                    }
                }

                // cancelScan is called before reporting. "empty" stays true only if onScanning
                // never ran during this scan.
                override fun onScanFinished() {
                    CareRingManager.get().cancelScan()
                    val arguments = mutableMapOf<String, Any>()
                    val isEmpty = deviceListEmpty
                    arguments.put("empty", isEmpty)
                    mChannel?.let { channel ->
                        channel.invokeMethod("onScanFinished", arguments)
                    }
                }
            })
        }
    }

    fun stopScan() {
        CareRingManager.get().cancelScan()
    }

    /**
     * Detaching the old observer first keeps at most one upgrade observer on batteryInfo. Removing
     * one that has already detached itself does nothing.
     */
    fun upgradeFirmware(upgradeResult: FirmwareUpgradeResult) {
        val singleton = BleDevManager.singleton
        upgradeObserver?.let { singleton.batteryInfo.removeObserver(it) }
        // The upgrade starts only when a state 1 emission arrives and isUpgrading is false. Later
        // state 1 emissions during an upgrade are ignored.
        val observer = object: Observer<Pair<Int, Int>?> {
            override fun onChanged(it: Pair<Int, Int>?) {
                if (it != null) {
                    val state = it.first
                    when (state) {
                        // device charging
                        1 -> {
                            loge("$TAG, STATE_DEVICE_CHARGING")
                            if (!singleton.isUpgrading) {
                                // Every result from the upgrade, handled or not, is forwarded
                                // through notifyUpgradeState after the branch below.
                                singleton.upgrade(upgradeResult) { result ->
                                    when (result.state) {
                                        1, 2 -> {
                                            logi("$TAG, result.state UPGRADE_STATE_STARTED")
                                        }
                                        3 -> {
                                            logi("$TAG, result.state UPGRADE_STATE_SUCCESS")
                                        }
                                        -1 -> {
                                            loge("$TAG, result.state UPGRADE_STATE_ERROR code: ${result.value}")
                                            // Inside this callback, this refers to the anonymous
                                            // observer object, so the observer detaches itself.
                                            singleton.batteryInfo.removeObserver(this)
                                            singleton.isUpgrading = false
                                        }
                                        // On completion, the new version is saved only if
                                        // OtaUtility.otaParam is set, and its firmware file is
                                        // deleted when it exists. The observer then detaches
                                        // itself, as on error.
                                        100002 -> {
                                            logi("$TAG, result.state UPGRADE_STATE_COMPLETED:" +
                                                    "${Looper.getMainLooper() == Looper.myLooper()}")
                                            singleton.newFirmwareInfo.value = null
                                            OtaUtility.otaParam?.let { param ->
                                                AccountSp.singleton.putBondBleDeviceFirmwareVersion(param.newVer)
                                                val file = File(param.path)
                                                if (file.exists()) {
                                                    file.delete()
                                                }
                                            }
                                            OtaUtility.otaParam = null
                                            singleton.batteryInfo.removeObserver(this)
                                            singleton.isUpgrading = false
                                        }
                                        100001 -> {
                                            logi("$TAG, result.state UPGRADE_STATE_RECONNECTING")
                                        }
                                    }
                                    notifyUpgradeState(result.state, result.value)
                                }
                            }
                        }
                        // device disconnected
                        -3 -> {
                            if (singleton.isUpgrading) {

                            }
                        }
                        else -> {
                            if (!singleton.isUpgrading) {
                                logi("$TAG, in state not upgrading")
                            }
                        }
                    }
                }
            }
        }
        // The observer stays attached until an error (-1) or completion (100002) result arrives,
        // or until the next upgradeFirmware call replaces it.
        // Until then, each state 1 emission re-checks isUpgrading before starting again.
        upgradeObserver = observer
        singleton.batteryInfo.observeForever(observer)
    }

    /**
     * A null progress is sent as 0, so "progress" is always an integer: state 3 with no value
     * arrives as state 3, progress 0.
     */
    fun notifyUpgradeState(state: Int, progress: Int? = null) {
        val arguments = mutableMapOf<String, Any?>()
        arguments.put("state", state)
        arguments.put("progress", progress ?: 0)
        mChannel?.let { channel ->
            channel.invokeMethod("onFirmwareUpgradeState", arguments)
        }
    }

    /**
     * Builds a BonusPoint from the raw timestamp, its formatted text, the signed-in account and
     * both bonus values.
     */
    fun acceptNap(dateTime: Long, readinessBonusPoints: Int, sleepBonus: Int) {
        val time = asSimpleDateFormat().toFormat(dateTime)
        val account = AccountSp.singleton.signInAccount
        val bonusPoint = BonusPoint(dateTime, time, account, readinessBonusPoints, sleepBonus)
        // If bonusPointDao is null, the insert is skipped without any error.
        AppDatabase.singleton.bonusPointDao?.insert(bonusPoint)
    }

    /**
     * Observers attached in initialize are not removed here. They keep firing, but send nothing
     * while mChannel is null, until initialize sets a channel again.
     */
    fun finalize() {
        GLog.i(TAG, "plugin deposit finalize")
        mChannel = null
        SleepMonitor.finalize()
    }
}
