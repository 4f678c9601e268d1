/*
 * Adapts a band, reached through the bound HDBleService and its IRemoteService binder, to the
 * app's IHwSDK interface. initSDK binds the service. The ServiceConnection wraps the binder,
 * registers the shared callback hub mServiceCallback, reconnects a saved device and reports the
 * authorization result through serviceConnectCallback, which resumes the suspended initSDK. Most
 * queries register a keyed listener in mServiceCallback, send one RemoteCall command, and suspend
 * until that listener or a failed send resumes the coroutine. Sleep and heart-rate sync, sport
 * tracking and live measurements run as task objects held in fields, which guard against
 * overlapping runs. initSDK must finish before any other call, because mContext and mRemoteCall
 * are lateinit.
 */
package com.mivarex.gswellness.hardware.composer.huadu

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Log

import com.mivarex.gswellness.hardware.composer.base.IHwSDK
import com.mivarex.gswellness.hardware.composer.constants.TouchVideoOpMode
import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.hardware.composer.control.HwPersistence
import com.mivarex.gswellness.hardware.composer.huadu.adapter.HDServiceCallbackAdapter
import com.mivarex.gswellness.hardware.composer.huadu.diagnosis.BackgroundSyncJob
import com.mivarex.gswellness.hardware.composer.huadu.diagnosis.HrRecordSyncTask
import com.mivarex.gswellness.hardware.composer.huadu.diagnosis.SetUserProfileTask
import com.mivarex.gswellness.hardware.composer.huadu.diagnosis.SleepRecordSyncTask
import com.mivarex.gswellness.hardware.composer.huadu.diagnosis.Spo2MonitorTask
import com.mivarex.gswellness.hardware.composer.huadu.diagnosis.SportMonitorTask
import com.mivarex.gswellness.hardware.composer.huadu.utils.HDSysUtils
import com.mivarex.gswellness.hardware.composer.huadu.utils.HDTimeUtils
import com.mivarex.gswellness.hardware.composer.model.DailySportData
import com.mivarex.gswellness.hardware.composer.model.DeviceFeatures
import com.mivarex.gswellness.hardware.composer.model.DeviceInfo
import com.mivarex.gswellness.hardware.composer.model.DeviceState
import com.mivarex.gswellness.hardware.composer.model.DeviceTouchState
import com.mivarex.gswellness.hardware.composer.model.ExerciseGoal
import com.mivarex.gswellness.hardware.composer.model.OtaUpgradeInfo
import com.mivarex.gswellness.hardware.composer.model.SportRequest
import com.mivarex.gswellness.hardware.composer.model.TrainingResult
import com.mivarex.gswellness.hardware.composer.model.UserData
import com.mivarex.gswellness.hardware.composer.utils.TaskExecutor
import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption
import com.meltelio.sdk.ble.keepfit.aidl.DeviceProfile
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService

import java.util.UUID

import kotlinx.coroutines.suspendCancellableCoroutine

import net.grandcentrix.tray.AppPreferences

class HuaDuSDKImpl: IHwSDK {
    /**
     * Created anew in each onServiceConnected and deinitialized and cleared in
     * onServiceDisconnected.
     */
    private var backgroundSyncJob: BackgroundSyncJob? = null
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. RemoteCall methods
     * receive it as it stands, including null.
     */
    private var mService: IRemoteService? = null
    /**
     * Set in initSDK to the application context. Methods that touch it before initSDK throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context
    /**
     * Non-null while a sport is running or paused. checkSportStatus and resetSportStatus decide
     * their result from whether it is null.
     */
    private var mSportMonitorTask: SportMonitorTask? = null
    /**
     * Set while a heart-rate sync runs and cleared by the task's completion lambda. It keeps two
     * syncs from overlapping.
     */
    private var mHrRecordSyncTask: HrRecordSyncTask? = null
    /**
     * Same guard as mHrRecordSyncTask, for the combined sleep and sport sync.
     */
    private var mSleepRecordSyncTask: SleepRecordSyncTask? = null
    /**
     * Built in initSDK. Every remote command in this class goes through it.
     */
    private lateinit var mRemoteCall: RemoteCall
    private var sharedPreferences: AppPreferences? = null
    /**
     * Written only in onServiceConnected, and only when the service reports an authorized,
     * connected device.
     */
    private var mConnectedMacId: String? = null
    /**
     * Becomes true only after a successful, authorized bind. It stays true after a later service
     * disconnect.
     */
    private var mSdkInitialized = false
    /**
     * Wall-clock millis of the last otaUpgrade call. At 0, now minus this value is the whole epoch
     * time, far above OTA_BLOCK_TIME, so no sync is blocked.
     */
    private var mOtaExecuteTime: Long = 0
    /**
     * One callback object is registered with the remote service. Feature code attaches listeners
     * to it under string keys and detaches them by the same key.
     */
    val mServiceCallback = HDServiceCallbackImpl()
    /**
     * Set by waitServiceConnect and invoked by the ServiceConnection with true or false.
     * onServiceDisconnected also invokes it, so it must cope with late calls.
     */
    var serviceConnectCallback: ((Boolean) -> Unit)? = null

    companion object {
        val TAG = HuaDuSDKImpl::class.simpleName
        /**
         * 5 * 60 * 1000 = 300000 ms. It is an Int const, widened when compared with the Long time
         * differences below.
         */
        const val MIN_SYNC_INTERVAL = 5 * 60 * 1000
        /**
         * 3 * 60 * 1000 = 180000 ms after otaUpgrade, during which sleep and heart-rate syncs
         * answer with empty lists.
         */
        const val OTA_BLOCK_TIME = 3 * 60 * 1000
        /**
         * Process-wide flag. Once true, whether set by the automatic bond after connecting, by
         * boundDevice or by removeBoundDevice, the automatic classic bond is skipped. Nothing in
         * this class sets it back to false.
         */
        var IS_REQUEST_BOND_BT: Boolean = false
    }

    /**
     * Suspends initSDK until the ServiceConnection reports a result. WaitServiceConnectTask wraps
     * the continuation as the (Boolean) -> Unit callback. On cancellation the field is cleared, so
     * a late connection result is not delivered to a dead continuation.
     */
    private suspend fun waitServiceConnect(): Boolean {
        return suspendCancellableCoroutine { continuation ->
            serviceConnectCallback = WaitServiceConnectTask(continuation, this)
            continuation.invokeOnCancellation { serviceConnectCallback = null }
        }
    }

    /**
     * Connection callbacks for the HDBleService bind started in initSDK. Both the connected and
     * disconnected paths end by invoking serviceConnectCallback.
     */
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // asInterface turns the raw binder into the AIDL proxy. Each call below may throw
            // RemoteException, which the catch turns into a failed init.
            mService = IRemoteService.Stub.asInterface(service)
            try {
                mService?.registerCallback(mServiceCallback)
                // bSaveLog is declared after this object, but it is initialized during
                // construction, long before this callback can run, so it already holds true here.
                mService?.openSDKLog(bSaveLog, "/JYouProDemo/log/", "demo.log")

                // reconnect to the saved device if not connected yet
                val isBtConnected: Boolean = mService?.isConnectBt?:false

                // These keys are written by connect() and removed by factoryReset(). An empty
                // saved mac means no device is remembered, so no reconnect is tried.
                val LeName = HwPersistence.instance().decodeString("connect_device_name")?:""
                val LeMac = HwPersistence.instance().decodeString("connect_device_mac")?:""

                if (!isBtConnected && LeMac.isNotEmpty()) {
                    mService?.connectBt(LeName, LeMac)
                }

                // The job gets the fresh binder and is hooked to the callback hub.
                // onServiceDisconnected undoes this with deInitialize.
                backgroundSyncJob = BackgroundSyncJob(mService, mRemoteCall).apply {
                    initialize(mServiceCallback)
                }
                val isDeviceConnected: Boolean = mRemoteCall.callRemoteIsConnected(mService)
                val authorizeCode = mRemoteCall.callRemoteIsAuthorize(mService)
                Log.i(TAG, "onServiceConnected -> isConnected=$isDeviceConnected, authorize=$authorizeCode")
                // 200 is the only authorization code accepted. Any other code resumes initSDK with
                // false, so it returns -1 and mSdkInitialized stays false.
                if (authorizeCode == 200) {

                    if (isDeviceConnected) {
                        mConnectedMacId = mRemoteCall.callRemoteGetConnectedDevice(mService)
                    }
                    serviceConnectCallback?.invoke(true)
                } else {
                    serviceConnectCallback?.invoke(false)
                    Log.e(TAG, "sdk authorize failed=$authorizeCode")
                }
            } catch (e: RemoteException) {
                e.printStackTrace()
                serviceConnectCallback?.invoke(false)
            }
        }

        // Runs when the service's process goes away. mSdkInitialized is not reset, so initSDK will
        // not bind again. The system redelivers onServiceConnected if the service comes back while
        // still bound.
        override fun onServiceDisconnected(name: ComponentName) {
            mService = null
            backgroundSyncJob?.deInitialize(mServiceCallback)
            backgroundSyncJob = null
            serviceConnectCallback?.invoke(false)
        }
    }

    private val bSaveLog = true
    /**
     * Registers one new HDActionReceiver per call. initSDK calls it once, after a successful bind,
     * so the receiver captures a non-null mService.
     */
    private fun registerReceiver(context: Context) {

        // The receiver gets the mService value from the moment of registration. initSDK calls this
        // after the service is bound and authorized.
        val demoActionReceiver: HDActionReceiver = HDActionReceiver(mService)
        val filter = IntentFilter()
        filter.addAction(HDBleService.ECG_SWITCH)
        filter.addAction(HDBleService.FACTORYMODE_TEST_SWITCH)

        filter.addAction("demoACTION_NOTIFY_CLASSIC_BT_NEED_CONNECT")
        filter.addAction("demoACTION_NOTIFY_CLASSIC_BT_RETRY_BOND")
        filter.addAction("demoACTION_NOTIFY_CLASSIC_BT_CREATE_BOND")
        filter.addAction("demoACTION_REQUEST_DIAL_JSON_CONTENT")

        // From Android 13 the export flag can be passed explicitly. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(demoActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(demoActionReceiver, filter)
        }

    }

    //蓝牙解绑-
    override fun removeBoundDevice(connectedDeviceAddress: String) {
        // Sets the flag before unbonding, so the delayed automatic bond after a later connection
        // does not bond the device again. getRemoteDevice throws IllegalArgumentException on a
        // malformed address. The unbond result is only logged.
        println("removeBoundDevice::::")
        IS_REQUEST_BOND_BT = true

        val bluetoothManager = (mContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
        val bluetoothAdapter = bluetoothManager.adapter
        var result = HDSysUtils.removeBoundDevice(bluetoothAdapter.getRemoteDevice(connectedDeviceAddress))
        println("removeBoundDevice::::result->>>"+result)
    }

    //蓝牙绑定-
    override suspend fun  boundDevice(address: String):Boolean  {
        // The result of HDSysUtils.boundDeviceAPI is returned to the caller as is.
        println("removeBoundDevice::::")

        // A null address returns false without touching IS_REQUEST_BOND_BT.
        if(address!=null){

            // Marks bonding as requested, so the automatic bond in registerConnectCallback will
            // not try again.
            IS_REQUEST_BOND_BT = true

            val bluetoothManager = (mContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
            val bluetoothAdapter = bluetoothManager.adapter
            var result = HDSysUtils.boundDeviceAPI(bluetoothAdapter.getRemoteDevice(address))
            println("removeBoundDevice::::result->>>"+result)
            return result
        }
        return false
    }

    //查询运动
    // As aizo's: true when no sport is running or paused here, so a new one may start.
    override suspend fun checkSportStatus(): Boolean = mSportMonitorTask == null
    //重置运动
    // As aizo's: stops the running or paused sport, which sends its record; false when there is none.
    override suspend fun resetSportStatus(): Boolean = mSportMonitorTask != null && sportStop()



    /**
     * Installs the listener under the fixed key "connect_callback". It reacts to connection state
     * changes and to bind handshakes from the band.
     */
    private fun registerConnectCallback() {
        mServiceCallback.registerServiceCallback("connect_callback", object : HDServiceCallbackAdapter() {


            override fun onConnectStateChanged(state: Int) {
                // When the state is 2, the band's clock and the app id are set, and the persisted
                // heart-rate interval is applied again. A stored value of 0 or less becomes 15
                // minutes in setHrAutoMeasureTime.
                if (state == 2) {
                    // 连接成功之后设置时间
                    mRemoteCall.callSetDeviceTime(mService)
                    //设置APPID
                    val uniqueID = HDSysUtils.getPhoneUniqueId(sharedPreferences)
                    // The id comes from HDSysUtils using the tray preferences created in initSDK.
                    mRemoteCall.callSetAppId(mService, uniqueID)
                    val hrMonitorTime = HwPersistence.instance().decodeInt("hr_monitor_time")
                    setHrAutoMeasureTime(hrMonitorTime)
                    // bond the classic bluetooth device once, a moment after connecting
                    Handler(Looper.getMainLooper()).postDelayed({
                        // The address is read after the one-second delay. If the link dropped in
                        // between, it is null and no bond is tried.
                        val connectedDeviceAddress = mService?.connectedDevice
                        // The flag check and set make this a single attempt per process, shared
                        // with the manual bond and unbond methods.
                        if (connectedDeviceAddress != null && !IS_REQUEST_BOND_BT) {
                            IS_REQUEST_BOND_BT = true
                            val bluetoothManager = (mContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
                            val bluetoothAdapter = bluetoothManager.adapter
                            val result = HDSysUtils.boundDeviceAPI(bluetoothAdapter.getRemoteDevice(connectedDeviceAddress))
                            println("boundDeviceAPI::::result->>>"+result)
                        }
                    }, 1000L)

                }
            }

            // Answers the band's bind handshake. Action 0 with state 0 replies with
            // setBindedInfo(1, 0, 1), and action 2 replies with setBindedInfo(4, 0, 1). Actions 3
            // and 6 both broadcast the same unbond acknowledgement. Action 4 only logs, and other
            // actions do nothing.
            override fun onNotifyBindedInfo(action: Int, state: Int) {
                when (action) {
                    // bind operate
                    0 -> if (state == 0) {
                        try {
                            mService?.setBindedInfo(1, 0, 1)
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }
                    }
                    1 -> {}
                    // bond operate confirm
                    2 -> try {
                        mService?.setBindedInfo(4, 0, 1)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                    // unbond operate confirm
                    3 -> {
                        Log.i(TAG, "onNotifyBindedInfo : disconnect device")
                        val unbondAckIntent = Intent("demoACTION_NOTIFY_UNBOND_ACK")
                        // setPackage makes the broadcast explicit, so only receivers in this app
                        // get it.
                        unbondAckIntent.setPackage(mContext.getPackageName())
                        mContext.sendBroadcast(unbondAckIntent)
                    }
                    // unbond operate confirm and disconnect device
                    6 -> {
                        Log.i(TAG, "onNotifyBindedInfo : unbond device ack")
                        val unbondAckIntent = Intent("demoACTION_NOTIFY_UNBOND_ACK")
                        unbondAckIntent.setPackage(mContext.getPackageName())
                        mContext.sendBroadcast(unbondAckIntent)
                    }
                    // set bind status operate confirm
                    4 -> Log.i(TAG, "onNotifyBindedInfo : bonded confirm")
                    else -> {}
                }
            }

        })


    }

    /**
     * Returns 0 on success or when already initialized, and -1 when authorization fails or a
     * remote call throws. The bindService result is not checked. If the service never connects,
     * this call stays suspended until its coroutine is cancelled.
     */
    override suspend fun initSDK(context: Context): Int {
        // The flag is set only after a successful, authorized bind. After a failure, a later call
        // repeats the callback registration and binds again.
        if (mSdkInitialized) {
            Log.i(TAG, "sdk has already initialized")
            return 0
        }
        // The application context lives as long as the process, so keeping it in a field does not
        // hold on to an activity.
        mContext = context.applicationContext
        mRemoteCall = RemoteCall(context)
        sharedPreferences = AppPreferences(mContext)



        // The listener is registered before binding, so connection events that follow the
        // reconnect in onServiceConnected reach it.
        registerConnectCallback()
        val bindIntent = Intent(mContext, HDBleService::class.java)
        // BIND_AUTO_CREATE starts the service if it is not running. The result arrives later
        // through mServiceConnection.
        mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
        if (waitServiceConnect()) {
            // Only reached after authorization code 200, so the receiver is built with a live
            // mService.
            registerReceiver(mContext)
            mSdkInitialized = true
            return 0
        }
        return -1
    }


    /**
     * scanMode is not used. Scanning always uses the service's own scan command.
     */
    override suspend fun startScan(scanMode: Int): Boolean {
        return mRemoteCall.callRemoteScanDevice(mService)
    }

    override suspend fun stopScan() {
        mRemoteCall.callRemoteStopScanDevice(mService)
    }

    /**
     * Name and mac are persisted before the remote call. A later onServiceConnected reconnects to
     * them even if this attempt fails.
     */
    override suspend fun connect(deviceName: String, macAddress: String): Boolean {
        HwPersistence.instance().encodeString("connect_device_name",deviceName)
        HwPersistence.instance().encodeString("connect_device_mac",macAddress)

        return mRemoteCall.callRemoteConnect(mService, deviceName, macAddress)
    }

    /**
     * Both arguments are ignored. The saved device stays in persistence, so a later service
     * reconnection connects to it again.
     */
    override suspend fun disconnect(deviceName: String, macAddress: String): Boolean {
        return mRemoteCall.callRemoteDisconnect(mService)
    }



    /**
     * Registers a CurrentSportDataCallback under a random UUID key and sends callGetCurSportData.
     * If the send fails, it resumes at once with a zeroed DailySportData for dayTime. Otherwise
     * the callback, which is given the same key, resumes the coroutine.
     */
    private suspend fun queryCurrentSportData(dayTime: Long): DailySportData {
        return suspendCancellableCoroutine { continuation ->
            val callbackKey = UUID.randomUUID().toString()
            mServiceCallback.registerServiceCallback(
                callbackKey,
                CurrentSportDataCallback(continuation, this, callbackKey),
            )

            val result = mRemoteCall.callGetCurSportData(mService)
            if (!result) {
                val data = DailySportData(dayTime, 0L, 0, 0)
                if (continuation.isActive) {
                    continuation.resume(data, onCancellation = {
                        mServiceCallback.unregisterServiceCallback(callbackKey)
                    })
                }
            }
            continuation.invokeOnCancellation { mServiceCallback.unregisterServiceCallback(callbackKey) }
        }
    }

    /**
     * Same flow as queryCurrentSportData, but SportDataByDayCallback also receives dayTime. The
     * command sent is the same current-sport-data request.
     */
    private suspend fun querySportDataByDay(dayTime: Long): DailySportData {
        return suspendCancellableCoroutine { continuation ->
            val callbackKey = UUID.randomUUID().toString()
            mServiceCallback.registerServiceCallback(
                callbackKey,
                SportDataByDayCallback(dayTime, continuation, this, callbackKey),
            )
            val result = mRemoteCall.callGetCurSportData(mService)
            if (!result) {
                val data = DailySportData(dayTime, 0L, 0, 0)
                if (continuation.isActive) {
                    continuation.resume(data, onCancellation = {
                        mServiceCallback.unregisterServiceCallback(callbackKey)
                    })
                }
            }
            continuation.invokeOnCancellation { mServiceCallback.unregisterServiceCallback(callbackKey) }
        }
    }

    /**
     * Always returns null. Sport data reaches the app through syncSleepRecord.
     */
    override suspend fun syncSportRecord(lastSyncTime: Long): DailySportData? {

            // huaduSDK has already sync with the sport data together with sleep data.
            // there is no need to sync sport data twice.

            Log.i(TAG, "sport record is sync with sleep for huadu")
            return null
    }

    /**
     * Checks run in order: within 180000 ms of otaUpgrade, within 300000 ms of the last completed
     * sleep sync, then a negative day difference. Each failed check posts an empty list. Example:
     * OTA at time T and a call at T+120000 gives 120000 < 180000, so the result is empty. A sync
     * that is already running returns without any notification.
     */
    override suspend fun syncSleepRecord(lastSyncTime: Long) {
        // this command will sync both the sport data and sleep data from device to sdk.
        // the command will do nothing if there is already ongoing data sync.

        val currentTime = System.currentTimeMillis()
        if (currentTime - this.mOtaExecuteTime < OTA_BLOCK_TIME) {
            Log.e(TAG, "syncSleepRecord :: time since OTA is less than 3 minutes [$currentTime, ${this.mOtaExecuteTime}]")
            HuaduNotificationPoster.instance.onSyncSleepRecord(lastSyncTime, listOf())
            return
        }
        // lastCompletedTime is read from the SleepRecordSyncTask class, not from an instance, so
        // it is shared across every task it creates.
        if ((currentTime - SleepRecordSyncTask.lastCompletedTime) < MIN_SYNC_INTERVAL) {
            Log.e(TAG, "syncSleepRecord :: time since last sync finish is less than 3 minutes [$currentTime, ${SleepRecordSyncTask.lastCompletedTime}]")
            HuaduNotificationPoster.instance.onSyncSleepRecord(lastSyncTime, listOf())
            return
        }

        // The whole-day difference between lastSyncTime and now tells the task how many days to
        // fetch. A negative result is rejected.
        val dayDiff = HDTimeUtils.dayDifference(lastSyncTime, System.currentTimeMillis())
        if (dayDiff < 0) {
            Log.e(TAG, "syncSleepRecord :: sync date time illegal [$lastSyncTime, $dayDiff]")
            HuaduNotificationPoster.instance.onSyncSleepRecord(lastSyncTime, listOf())
            return
        }

        if (mSleepRecordSyncTask != null) {
            Log.e(TAG, "last sleep task has not finish yet")
            return
        }
        // The completion lambda clears the field so the next call can start. If the task never
        // completes, every later call stops at the guard above.
        mSleepRecordSyncTask = SleepRecordSyncTask(mService, mRemoteCall, mServiceCallback, dayDiff) {
            this.mSleepRecordSyncTask = null
        }
        mSleepRecordSyncTask?.startSync()
    }

    override suspend fun syncNapRecord(lastSyncTime: Long) {
        return
    }

    /**
     * Same guard order and empty-list replies as syncSleepRecord, with HrRecordSyncTask and
     * onSyncHrRecord.
     */
    override suspend fun syncHrRecord(lastSyncTime: Long) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - this.mOtaExecuteTime < OTA_BLOCK_TIME) {
            Log.e(TAG, "syncHrRecord :: time since OTA is less than 3 minutes [$currentTime, ${this.mOtaExecuteTime}]")
            HuaduNotificationPoster.instance.onSyncHrRecord(lastSyncTime, listOf())
            return
        }
        if ((currentTime - HrRecordSyncTask.lastCompletedTime) < MIN_SYNC_INTERVAL) {
            Log.e(TAG, "syncHrRecord :: time since last sync finish is less than 3 minutes [$currentTime, ${HrRecordSyncTask.lastCompletedTime}]")
            HuaduNotificationPoster.instance.onSyncHrRecord(lastSyncTime, listOf())
            return
        }

        val dayDiff = HDTimeUtils.dayDifference(lastSyncTime, System.currentTimeMillis())
        if (dayDiff < 0) {
            Log.e(TAG, "syncHrRecord :: sync date time illegal [$lastSyncTime, $dayDiff]")
            HuaduNotificationPoster.instance.onSyncHrRecord(lastSyncTime, listOf())
            return
        }
        // An unfinished heart-rate task makes this call return silently, with no empty-list
        // notification.
        if (mHrRecordSyncTask != null) {
            Log.e(TAG, "last hr task has not finish yet")
            return
        }
        mHrRecordSyncTask = HrRecordSyncTask(mService, mRemoteCall, mServiceCallback, dayDiff) {
            this.mHrRecordSyncTask = null
        }
        mHrRecordSyncTask?.startSync()
    }

    override suspend fun syncTempRecord(lastSyncTime: Long) {
        // 该手环暂时不支持测温。
        Log.i(TAG, "temp not support for huadu")
    }

    override suspend fun syncSpo2Record(lastSyncTime: Long) {
        // 该手环暂时不支持血氧测量。只支持实时测量
        Log.i(TAG, "spo2 not support for huadu")
    }

    override suspend fun syncHrvRecord(lastSyncTime: Long) {
        // 该手环暂时不支持HRV测量。
        Log.i(TAG, "hrv not support for huadu")
    }

    override suspend fun syncBreathRate(lastSyncTime: Long): Double {
        // 该手环暂时不支持呼吸率。
        return 0.0
    }

    override suspend fun holisticScore(lastSyncTime: Long): Int {
        // 该手环暂时不支持综合评分。
        return 0
    }

    override suspend fun sleepScore(lastSyncTime: Long): Int {
        // 该手环暂时不支持睡眠评分。
        return 0
    }

    override suspend fun supportedFeatures(): DeviceFeatures {
        // No feature list is reported for this band.
        return DeviceFeatures(null)
    }

    override suspend fun setUserProfile(user: UserData): Boolean {

        // The fully qualified SetUserProfileTask from this package is the callback that resumes
        // the coroutine. The diagnosis task of the same simple name sends the profile.
        // Cancellation removes the listener stored under the fixed key "set_user".
        return suspendCancellableCoroutine { coroutine ->
            val task = SetUserProfileTask(mService, mRemoteCall, mServiceCallback, com.mivarex.gswellness.hardware.composer.huadu.SetUserProfileTask(coroutine, this))
            coroutine.invokeOnCancellation { mServiceCallback.unregisterServiceCallback("set_user") }
            task.taskStart(user)
        }
    }

    override suspend fun clearUserProfile() {
        Log.i(TAG, "clear user profile not support for huadu")
    }

    override suspend fun setExerciseGoal(goal: ExerciseGoal) {
        // 该手环暂时不支持运动目标设定。
        Log.i(TAG, "set exercise goal not support for huadu")
    }

    override suspend fun syncDeviceState(): DeviceState {
        // Answered from state cached in the callback hub, with no remote round trip.
        return mServiceCallback.currentDeviceState()
    }

    /**
     * Collects every onGetSenserData heart rate into a list that belongs to this session. When the
     * link state becomes 0 or 1, it sends code -1. When sensor type 1 reports state 0, it sends
     * code 0 with the mean of the readings, for example 70, 72 and 74 give 72.0, or 0.0 if nothing
     * arrived. Both endings unregister the listener first.
     */
    private fun monitorHeartRate() {
        val key = UUID.randomUUID().toString()
        val callback = object: HDServiceCallbackAdapter() {
            val heartRateList = ArrayList<Int>()
            override fun onConnectStateChanged(state: Int) {
                if (state == 0 || state == 1) {
                    mServiceCallback.unregisterServiceCallback(key)
                    val result = TrainingResult(
                        code = -1,
                        type = 1,
                        value = 0.0,
                    )
                    HwDispatcher.instance().notificationSender().trainingResultNotification(result)
                }
            }

            override fun onGetSenserData(result: Int, timestamp: Long, heartrate: Int, sleepstatus: Int) {
                heartRateList.add(heartrate)
            }

            override fun onSensorStateChange(type: Int, state: Int) {
                if (type == 1 && state == 0) {
                    mServiceCallback.unregisterServiceCallback(key)
                    if (heartRateList.isNotEmpty()) {
                        val rate = heartRateList.average()
                        val result = TrainingResult(
                            code = 0,
                            type = 1,
                            value = rate,
                        )
                        HwDispatcher.instance().notificationSender().trainingResultNotification(result)
                    } else {
                        val result = TrainingResult(
                            code = 0,
                            type = 1,
                            value = 0.0,
                        )
                        HwDispatcher.instance().notificationSender().trainingResultNotification(result)
                    }
                }
            }
        }
        mServiceCallback.registerServiceCallback(key, callback)
    }

    override suspend fun startTraining(type: Int): Boolean {
        // A disconnected band gets an immediate code -1 result and false, without sending
        // anything.
        if (!mServiceCallback.currentDeviceState().connected()) {
            val result = TrainingResult(
                code = -1,
                type = type,
                value = 0.0,
            )
            HwDispatcher.instance().notificationSender().trainingResultNotification(result)
            return false
        }
        var start = false
        when (type) {
            1 -> {
                // Type 1 switches the band's heart-rate mode on. monitorHeartRate then listens
                // until the sensor reports that it stopped.
                start = mRemoteCall.callRemoteSetHeartRateMode(mService, true)
                if (start) {
                    monitorHeartRate()
                } else {
                    val result = TrainingResult(
                        code = -4,
                        type = 1,
                        value = 0.0,
                    )
                    HwDispatcher.instance().notificationSender().trainingResultNotification(result)
                }
            }

            2 -> {
                // Type 2 opens the blood-oxygen measurement, starts Spo2MonitorTask, and posts the
                // same task to run on the main thread 60000 ms later.
                start = mRemoteCall.callRemoteOpenBlood(mService, true)
                if (start) {
                    val task = Spo2MonitorTask(mService, mRemoteCall, mServiceCallback)
                    task.startMonitor()
                    TaskExecutor.postOnMain(60 * 1000L, task)
                } else {
                    val result = TrainingResult(
                        code = -4,
                        type = 2,
                        value = 0.0,
                    )
                    HwDispatcher.instance().notificationSender().trainingResultNotification(result)
                }
            }

            else -> {
                // Any type other than 1 or 2 gets code -3 and returns false. A failed send for
                // types 1 and 2 gets code -4.
                val result = TrainingResult(
                    code = -3,
                    type = type,
                    value = 0.0,
                )
                HwDispatcher.instance().notificationSender().trainingResultNotification(result)
            }
        }
        return start
    }

    /**
     * Always returns true and sends no command. Measurements end by themselves, and
     * monitorHeartRate reports the end through onSensorStateChange.
     */
    override suspend fun stopTraining(type: Int): Boolean {
        // only online measure support in huadu algorithm
        // we won't stop them and auto-stop
        // the measure state will be notified by SensorChange callback
        return true
    }

    /**
     * Any previous task is stopped and its heartbeat halted before it is replaced, so at most one
     * sport task exists. Always returns true.
     */
    override suspend fun sportStart(request: SportRequest): Boolean {
        mSportMonitorTask?.sportStop()
        mSportMonitorTask?.stopHeartBeat()
        mSportMonitorTask = SportMonitorTask(mService, mRemoteCall, mServiceCallback).apply {
            initialize()
            sportStart(request)
            startHeartBeat()
        }
        return true
    }

    /**
     * Returns false only when no sport is running. The task stays in the field, so a pause can be
     * resumed or stopped.
     */
    override suspend fun sportPause(): Boolean {
        return mSportMonitorTask?.let {
            it.sportPause()
            it.stopHeartBeat()
            true
        }?: false
    }

    /**
     * Returns true even when there is no task to resume.
     */
    override suspend fun sportResume(): Boolean {
        mSportMonitorTask?.let {
            it.sportResume()
            it.startHeartBeat()
        }
        return true
    }

    /**
     * Clears the field, so checkSportStatus becomes true afterwards. Always returns true, which
     * makes resetSportStatus true whenever a task existed.
     */
    override suspend fun sportStop(): Boolean {
        mSportMonitorTask?.let {
            it.sportStop()
            it.stopHeartBeat()
            mSportMonitorTask = null
        }
        return true
    }

    /**
     * A failed send unregisters the listener at once and resumes with all-null DeviceInfo.
     * Otherwise SyncDeviceInfoCallback, given the same key, resumes the coroutine with the band's
     * answer.
     */
    override suspend fun syncDeviceInfo(): DeviceInfo {
        return suspendCancellableCoroutine { coroutine ->
            val callbackKey = UUID.randomUUID().toString()
            mServiceCallback.registerServiceCallback(callbackKey, SyncDeviceInfoCallback(coroutine, this, callbackKey))
            val result = mRemoteCall.callRemoteGetDeviceInfo(mService)
            if (!result) {
                mServiceCallback.unregisterServiceCallback(callbackKey)
                val info = DeviceInfo(null, null, null)
                if (coroutine.isActive) {
                    coroutine.resume(info, onCancellation = {
                        mServiceCallback.unregisterServiceCallback(callbackKey)
                    })
                }
            }
            coroutine.invokeOnCancellation { mServiceCallback.unregisterServiceCallback(callbackKey) }
        }
    }

    override suspend fun getTouchState(): DeviceTouchState {
        // Fixed values, with no query to the band.
        return DeviceTouchState(
            -1,
            0,
        )
    }

    /**
     * The key carries a "setPhotoMode-" prefix before the UUID. A failed send resumes with false.
     * Otherwise SetPhotoModeCallback resumes with the band's reply.
     */
    private suspend fun setPhotoMode(enable: Boolean): Boolean {
        return suspendCancellableCoroutine { continuation ->
            val callbackKey = "setPhotoMode-" + UUID.randomUUID().toString()
            mServiceCallback.registerServiceCallback(callbackKey,
                SetPhotoModeCallback(continuation, this, callbackKey))

            if (!mRemoteCall.callRemoteSetphoto(mService, enable)) {
                if (continuation.isActive) {
                    continuation.resume(false, onCancellation = {
                        mServiceCallback.unregisterServiceCallback(callbackKey)
                    })
                }
            }
            continuation.invokeOnCancellation { mServiceCallback.unregisterServiceCallback(callbackKey) }
        }
    }

    override suspend fun  setTouchState(state: DeviceTouchState): Boolean {

        // Only a touchSwitch of exactly 1 counts as enable. Any other value disables.
        val enable = state.touchSwitch == 1
        var result : Boolean = false

        // Mode 2 waits for the band's photo-mode reply. Mode 3 sends a device option. Every other
        // mode returns false.
        when (state.touchMode) {
            2 -> {
                result = setPhotoMode(enable)
            }
            3 -> {
                // Only the last profile argument follows the request. All other profile fields are
                // fixed for every mode-3 call.
                var profile: DeviceProfile = DeviceProfile(true, true, false, 22, 8, 0, 0, false, enable)
                val option = BleClientOption(null,profile,null)
                result = mRemoteCall.callRemoteSetOption(mService, option)
                // setDeviceInfo is sent whatever the option call returned. result reflects only
                // callRemoteSetOption.
                mService?.setDeviceInfo()
            }
            else -> {
                Log.i(TAG, "huadu only support touch mode for photo and video")
            }
        }
        return result
    }

    override suspend fun factoryReset(): Boolean {
        // The mac is read before the keys are removed, because the unbond step below still needs
        // it.
        val LeMac = HwPersistence.instance().decodeString("connect_device_mac")?:""

        // The saved device is forgotten even if the reset command fails, so a later service
        // reconnection will not reconnect to it.
        HwPersistence.instance().remove("connect_device_name")
        HwPersistence.instance().remove("connect_device_mac")

        val success = mRemoteCall.callRemoteFactoryReset(mService)

        if(LeMac.isNotEmpty()){
            Log.i(TAG, "remove bound device")
            // The classic Bluetooth bond is removed whenever a device was saved, whether or not
            // the reset succeeded.
            HDSysUtils.removeBoundDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LeMac))

        }


        if (success) {
            // Only on success, DeviceState(-3, 0) is pushed to listeners. reboot sends the same
            // state.
            val state = DeviceState(
                -3,
                0,
            )
            HwDispatcher.instance().notificationSender().onDeviceStateChanged(state)
        }
        return success
    }

    override suspend fun reboot(): Boolean {
        // On success, listeners get the same DeviceState(-3, 0) that factoryReset sends.
        val success = mRemoteCall.callRemoteReboot(mService)
        if (success) {
            val state = DeviceState(
                -3,
                0,
            )
            HwDispatcher.instance().notificationSender().onDeviceStateChanged(state)
        }
        return success
    }

    override suspend fun otaCheck(): Boolean {
        // Passing false only queries for an update. otaUpgrade passes true to start one.
        return mRemoteCall.callGetOtaInfo(mService, false) // check only
    }

    override suspend fun otaUpgrade(info: OtaUpgradeInfo): Boolean {
        val currentTime = System.currentTimeMillis()
        // The time is recorded before the command, so the 180000 ms sync block starts even if the
        // upgrade request fails. The callback hub gets the same time.
        mOtaExecuteTime = currentTime
        mServiceCallback.setOtaExecuteTime(currentTime)
        return mRemoteCall.callGetOtaInfo(mService, true) // do with ota upgrade
    }

    override suspend fun execCmd(bytes: String): Boolean {
        return false
    }

    private fun setHrAutoMeasureTime(seconds: Int): Boolean {
        Log.i(TAG, "set hr auto measure time $seconds")


        // Worked values: 0 or less becomes 900 s, which gives ceil(15.0) = 15 min. 30 s gives
        // ceil(0.5) = 1. 61 s gives ceil(1.0167) = 2. Automatic measurement is always switched on,
        // with that minute interval.
        var newSeconds = seconds
        if (newSeconds <= 0) {
            newSeconds = 900
        }
        var minutes = Math.ceil(newSeconds.toDouble() / 60.0).toInt()
        if (minutes <= 0) {
            minutes = 15
        }
        Log.i(TAG, "set hr auto measure to $minutes minutes")
        return mRemoteCall.callRemoteSetAutoHeartMode(mService, true, minutes)
    }

    override suspend fun setHrMonitorTime(seconds: Int): Boolean {
        Log.i(TAG, "set hr monitor time $seconds")
        // The value is persisted before the connection check. A later connection applies it
        // through registerConnectCallback even when this call returns false.
        HwPersistence.instance().encodeInt("hr_monitor_time", seconds)
        if (!mServiceCallback.currentDeviceState().connected()) {
            Log.i(TAG, "set hr monitor time failed for device disconnected")
            return false
        }
        return setHrAutoMeasureTime(seconds)
    }

    override suspend fun getTouchVideoOpMode(): TouchVideoOpMode {
        Log.i(TAG, "get touch video op mode not support for huadu")
        // Not supported here. Always reports INVALID, and the setter below always returns false.
        return TouchVideoOpMode.INVALID
    }

    override suspend fun setTouchVideoOpMode(mode: TouchVideoOpMode): Boolean {
        Log.i(TAG, "set touch video op mode not support for huadu")
        return false
    }

    override suspend fun checkDevicePaired(macAddress: String): Boolean {
        // Always true with no check. pairingDevice below also always returns true.
        return true
    }

    override suspend fun pairingDevice(macAddress: String): Boolean {
        return true
    }

    override suspend fun updateTouchWorkingState(touchWorkingState: Int): Boolean {
        // Fixed answers: false for the update and -1 for the fetch, with no band access.
        return false
    }

    override suspend fun fetchTouchWorkingState(): Int {
        return -1
    }


}
