/*
 * Receives the band SDK's binder callbacks, logs each one, and remembers the latest connection or
 * battery state, device info, scanned devices and OTA step. Selected events become app
 * notifications through HwDispatcher's notification sender. Most events are also passed on to
 * every HDServiceCallbackAdapter registered under a method key, and registering again under the
 * same key replaces the earlier adapter. OTA handling spans several methods: onGetOtaUpdate
 * records the step, onConnectStateChanged reports an unfinished step as failed, and
 * setOtaExecuteTime holds back the upgrade popup in onGetOtaInfo. The getters only return what the
 * callbacks last stored, and many SDK callbacks have empty bodies.
 */
package com.mivarex.gswellness.hardware.composer.huadu

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.util.Log
import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.hardware.composer.huadu.adapter.HDServiceCallbackAdapter
import com.mivarex.gswellness.hardware.composer.huadu.utils.HDSysUtils
import com.mivarex.gswellness.hardware.composer.model.DailySportData
import com.mivarex.gswellness.hardware.composer.model.DeviceActionNotification
import com.mivarex.gswellness.hardware.composer.model.DeviceInfo
import com.mivarex.gswellness.hardware.composer.model.DeviceState
import com.mivarex.gswellness.hardware.composer.model.OtaProgressNotification
import com.mivarex.gswellness.hardware.composer.model.OtaUpgradeNotification
import com.mivarex.gswellness.hardware.composer.model.ScanDeviceItem
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Huadu service callback
 */
class HDServiceCallbackImpl : IServiceCallback.Stub() {

    companion object {
        private val TAG = HDServiceCallbackImpl::class.java.simpleName
    }

    /**
     * Keyed by device address, or by an empty string when the SDK passes null, and filled only by
     * onScanCallback. A repeat scan of the same address replaces the item but keeps its original
     * insertion position. Nothing in this class removes entries.
     */
    private val scanDeviceMap = LinkedHashMap<String, ScanDeviceItem>()
    /**
     * ConcurrentHashMap iteration is weakly consistent, so the forEach fan-outs do not throw if an
     * adapter is registered or removed while a callback is being delivered.
     */
    private val serviceCallback = ConcurrentHashMap<String, HDServiceCallbackAdapter>()

    /**
     * Starts as DeviceState(-3, 0), the same value onConnectStateChanged uses for state 0. Both
     * connect-state and battery callbacks overwrite it, so it holds whichever of them arrived
     * last.
     */
    private var mDeviceState: DeviceState = DeviceState(-3, 0)
    /**
     * Stays DeviceInfo.INVALID until the first onGetDeviceInfo.
     */
    private var mCurrentDevice: DeviceInfo = DeviceInfo.INVALID
    /**
     * Compared against System.currentTimeMillis() in onGetOtaInfo, so callers must pass wall-clock
     * milliseconds. At the default 0, the 10-second window has always passed.
     */
    private var mOtaExecuteTime = 0L
    
    /**
     * Last step from 1 to 5 seen by onGetOtaUpdate, reset to 0 after a disconnect-time failure
     * report. An out-of-range step leaves it unchanged.
     */
    private var mOtaUpgradeStep = 0
    /**
     * Written only when onGetOtaInfo reports an update and never cleared here, so a later
     * no-update report keeps the older path.
     */
    private var mCacheOtaDownloadPath: String? = null
    /**
     * Holds the last name from onNotifyClassicBtName, and onNotifyClassicBtInfo resets it to
     * empty.
     */
    private var mClassicBtDeviceBtName = ""

    /**
     * Returns null for any address that was never reported with F5FE service data.
     */
    fun getScanDevice(macAddress: String): ScanDeviceItem? {
        return scanDeviceMap[macAddress]
    }

    /**
     * A second registration under the same method key silently replaces the earlier adapter.
     */
    fun registerServiceCallback(method: String, callback: HDServiceCallbackAdapter) {
        Log.i(TAG, "registerServiceCallback [$method]")
        serviceCallback[method] = callback
    }

    /**
     * Removing a key that was never registered does nothing.
     */
    fun unregisterServiceCallback(method: String) {
        Log.i(TAG, "unregisterServiceCallback [$method]")
        serviceCallback.remove(method)
    }

    fun currentDeviceState(): DeviceState {
        return mDeviceState
    }

    fun currentDeviceInfo(): DeviceInfo {
        return mCurrentDevice
    }

    fun setOtaExecuteTime(time: Long) {
        mOtaExecuteTime = time
    }

    fun otaDownloadPath(): String? {
        return mCacheOtaDownloadPath
    }

    override fun onAuthSdkResult(errorCode: Int) {
        // Only 200 counts as success, and neither branch changes any state.
        if (errorCode == 200) {
            Log.i(TAG, "sdk auth success")
        } else {
            Log.i(TAG, "sdk auth failed [$errorCode]")
        }
    }

    override fun onScanCallback(deviceName: String?, deviceAddress: String?, rssi: Int, ver: String?, cid: String?, did: String?, bindFlag: String?, bindState: String?, serviceData: String?) {
        Log.i(TAG, "onScanCallback [$deviceName, $deviceAddress, $rssi, $serviceData]")
        // Kotlin's nullable equals returns false for a null serviceData here, so scan results
        // without service data are dropped.
        if(serviceData.equals("F5FE", ignoreCase = true)) {
            Log.i(TAG, "found available device [$deviceName, $deviceAddress]")
            val item = ScanDeviceItem(deviceName, deviceAddress, rssi)
            // The notification goes out before the map is updated, so a listener that calls
            // getScanDevice synchronously gets null for a newly seen device.
            HwDispatcher.instance().notificationSender().onScanNotification(item)
            // All devices with a null address share the empty-string key and overwrite each other.
            scanDeviceMap[deviceAddress ?: ""] = item
        }
    }

    override fun onConnectStateChanged(state: Int) {
        Log.i(TAG, "onConnectStateChanged [$state]")
        // SDK state 0 maps to (-3, 0), 1 to (-2, 0), 2 to (-1, 0), and any other value to (-3, 0).
        // The second field is always 0 here.
        val deviceState = when (state) {
            0 -> DeviceState(-3, 0)
            1 -> DeviceState(-2, 0)
            2 -> DeviceState(-1, 0)
            else -> DeviceState(-3, 0)
        }
        mDeviceState = deviceState
        HwDispatcher.instance().notificationSender().onDeviceStateChanged(deviceState)
        // Adapters receive the raw SDK state, not the mapped DeviceState.
        serviceCallback.forEach {
            it.value.onConnectStateChanged(state)
        }

        // An OTA still in progress is reported as failed
        val otaUpgradeStep = mOtaUpgradeStep
        // Runs on every state change, whatever the new state is. For example, if step 3 was last
        // recorded, this sends OtaProgressNotification(3, -1) and resets the step to 0, so a
        // second state change does not report the failure again. Steps 0 and 5 are not reported.
        if (otaUpgradeStep in 1..4) {
            val notification = OtaProgressNotification(mOtaUpgradeStep, -1)
            HwDispatcher.instance().notificationSender().otaProgressNotification(notification)
            mOtaUpgradeStep = 0
        }
    }

    override fun onSetUserInfo(result: Int) {
        Log.i(TAG, "onSetUserInfo [result : $result]")
        serviceCallback.forEach {
            it.value.onSetUserInfo(result)
        }
    }

    override fun onGetCurSportData(type: Int, time: Long, step: Int, distance: Int, cal: Int, cursleeptime: Int, totalrunningtime: Int, steptime: Int) {
        // The SDK time is in seconds and is converted to milliseconds for Date and DailySportData,
        // so 60 becomes 60000.
        val reportTime = time * 1000
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val timeString = sdf.format(Date(reportTime))
        Log.i(TAG, "onGetCurSportData [type : $type , time :$timeString , step: $step, distance :$distance, cal :$cal, cursleeptime :$cursleeptime, totalrunningtime :$totalrunningtime, steptime :$steptime]")
        // The record is logged and formatted before this check, but a negative time is neither
        // forwarded nor turned into a notification.
        if(time < 0) {
            return
        }
        serviceCallback.forEach {
            it.value.onGetCurSportData(type, time, step, distance, cal, cursleeptime, totalrunningtime, steptime)
        }

        // Only type 0 becomes a DailySportData notification, with step widened to Long; other
        // types reach adapters only.
        if(type == 0) {
            val data = DailySportData(reportTime, step.toLong(), distance, cal)
            HwDispatcher.instance().notificationSender().onSportDataUpdate(data)
        }
    }

    override fun onSetPhontMode(result: Int) {
        Log.i(TAG, "onSetPhontMode [$result]")
        serviceCallback.forEach {
            it.value.onSetPhontMode(result)
        }
    }

    override fun onGetDeviceBatery(battery: Int, isCharging: Int) {
        Log.i(TAG, "onGetDeviceBatery [$battery, $isCharging]")
        // isCharging 0 or 1 becomes the first field and carries the battery level. Any other value
        // resets the state to (-3, 0), dropping the battery reading. This event is not forwarded
        // to adapters.
        val deviceState = when(isCharging) {
            0
                -> DeviceState(0, battery)
            1
                -> DeviceState(1, battery)
            else
                -> DeviceState(-3, 0)
        }
        mDeviceState = deviceState
        HwDispatcher.instance().notificationSender().onDeviceStateChanged(deviceState)
    }

    override fun onGetDeviceInfo(version: Int, macAddress: String?, vendorCode: String?, productCode: String?, crcResult: Int) {
        Log.i(TAG, "onGetDeviceInfo [$version, $macAddress, $vendorCode, $productCode, $crcResult]")
        // Version and crcResult are stored as strings with an empty third field. A null macAddress
        // is stored as null here, while adapters receive empty strings for null values.
        mCurrentDevice = DeviceInfo(version.toString(), macAddress, "", vendorCode, productCode, crcResult.toString())
        serviceCallback.forEach {
            it.value.onGetDeviceInfo(version, macAddress.orEmpty(), vendorCode.orEmpty(), productCode.orEmpty(), crcResult)
        }
    }

    override fun onGetSenserData(result: Int, time: Long, heartratevalue: Int, sleepstatus: Int) {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val s: String = sdf.format(Date(time * 1000))
        Log.i(TAG, "onGetSenserData [result:$result, time:$s, heartrate:$heartratevalue, sleepstatus:$sleepstatus]")
        // Same guard as onGetCurSportData: negative times are logged but not forwarded.
        if(time < 0) {
            return
        }
        serviceCallback.forEach {
            it.value.onGetSenserData(result, time, heartratevalue, sleepstatus)
        }
    }

    override fun onSensorStateChange(type: Int, state: Int) {
        Log.i(TAG, "onSensorStateChange [type: $type, state: $state]")
        serviceCallback.forEach {
            it.value.onSensorStateChange(type, state)
        }
    }

    override fun onGetDataByDay(type: Int, timestamp: Long, step: Int, heartrate: Int) {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val s: String = sdf.format(Date(timestamp * 1000))
        Log.i(TAG, "onGetDataByDay [type:$type,time::$s,step:$step,heartrate:$heartrate]")
        // Negative timestamps stop here, after logging.
        if(timestamp < 0) {
            return
        }
        serviceCallback.forEach {
            it.value.onGetDataByDay(type, timestamp, step, heartrate)
        }
    }

    override fun onGetDataByDayEnd(type: Int, timestamp: Long) {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val s: String = sdf.format(Date(timestamp * 1000))
        Log.i(TAG, "onGetDataByDayEnd [$type time:$s]")

        // Unlike onGetDataByDay there is no negative-timestamp guard, so end markers are always
        // forwarded.
        serviceCallback.forEach {
            it.value.onGetDataByDayEnd(type, timestamp)
        }
    }

    override fun onGetDeviceAction(type: Int) {
        Log.i(TAG, "onGetDeviceAction [$type]")
        // Only type 2 raises an action notification, and it is sent before adapters see the event.
        // Adapters receive every type.
        if(type == 2) {
            // Special notification
            val notification = DeviceActionNotification(2)
            HwDispatcher.instance().notificationSender().actionRequestNotification(notification)
        }

        serviceCallback.forEach {
            it.value.onGetDeviceAction(type)
        }
    }

    override fun onSetBloodPressureMode(result: Int) {
        // Only logged, not forwarded to adapters.
        Log.i(TAG, "onSetBloodPressureMode [$result]")
    }

    override fun onGetBandFunction(result: Int, results: BooleanArray?) {
        Log.i(TAG, "onGetBandFunction [$result, $results]")
    }

    override fun onReceiveSensorData(heartrate: Int, systolicPressure: Int, diastolicPressure: Int, oxygen: Int, fatigueValue: Int) {
        Log.i(TAG, "onReceiveSensorData [heartrate: $heartrate, systolicPressure: $systolicPressure, diastolicPressure: $diastolicPressure, oxygen: $oxygen, fatigueValue: $fatigueValue]")
        serviceCallback.forEach {
            it.value.onReceiveSensorData(heartrate, systolicPressure, diastolicPressure, oxygen, fatigueValue)
        }
    }

    //===============================
    // OTA Related
    //===============================

    override fun onGetOtaInfo(isUpdate: Boolean, version: String, path: String) {
        // When isUpdate is true, the version parameter is parsed as a JSON object rather than used
        // as a plain version string.
        Log.i(TAG, "onGetOtaInfo [isUpdate $isUpdate version $version path $path]")
        // These defaults are what the notification carries when isUpdate is false or parsing
        // fails.
        var versionCode: String = ""
        var force: Int = 0
        var updateLog: String = ""
        var pkgSize: String = ""
        var md5: String = ""
        if(isUpdate) {
            try {
                val value = JSONObject(version)
                // Keeps the characters from index 8 onward, so a 12-character value yields its
                // last 4. A shorter string throws, the outer catch handles it, and every field
                // stays at its default.
                versionCode = value.getString("versionCode").substring(8)
                // The inner try keeps the versionCode already parsed even if force, fwUrl or md5
                // is missing. The first missing key stops the remaining assignments, and updateLog
                // is filled from the fwUrl key.
                try {
                    force = value.getInt("force")
                    updateLog = value.getString("fwUrl")
                    md5 = value.getString("md5")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The path is cached even when JSON parsing failed.
            mCacheOtaDownloadPath = path
        }

        // No popup within 10 seconds after an OTA was started
        if(System.currentTimeMillis() - mOtaExecuteTime > 10_000L) {
            val notification = OtaUpgradeNotification(
                isUpdate,
                force, updateLog, versionCode, pkgSize, md5, 0L
            )
            HwDispatcher.instance().notificationSender().otaUpgradeNotification(notification)
        }

        serviceCallback.forEach {
            it.value.onGetOtaInfo(isUpdate, version, path)
        }
    }

    override fun onGetOtaUpdate(step: Int, progress: Int) {
        Log.i(TAG, "onGetOtaUpdate [step $step progress $progress]")
        // Steps 1 to 5 are recorded and reported with their progress. Any other step sends (0, -1)
        // and leaves mOtaUpgradeStep unchanged.
        when(step) {
            1 -> {
                mOtaUpgradeStep = 1
                val notification =
                    OtaProgressNotification(1, progress)
                HwDispatcher.instance().notificationSender().otaProgressNotification(notification)
            }
            2 -> {
                mOtaUpgradeStep = 2
                val notification =
                    OtaProgressNotification(2, progress)
                HwDispatcher.instance().notificationSender().otaProgressNotification(notification)
            }
            3 -> {
                mOtaUpgradeStep = 3
                val notification =
                    OtaProgressNotification(3, progress)
                HwDispatcher.instance().notificationSender().otaProgressNotification(notification)
            }
            4 -> {
                mOtaUpgradeStep = 4
                val notification =
                    OtaProgressNotification(4, progress)
                HwDispatcher.instance().notificationSender().otaProgressNotification(notification)
            }
            5 -> {
                mOtaUpgradeStep = 5
                val notification =
                    OtaProgressNotification(5, progress)
                HwDispatcher.instance().notificationSender().otaProgressNotification(notification)
            }
            else -> {
                val notification =
                    OtaProgressNotification(0, -1)
                HwDispatcher.instance().notificationSender().otaProgressNotification(notification)
            }
        }

        // Step 4 at 100 produces two notifications, (4, 100) and then (5, 100). Moving the step to
        // 5 also stops a later connection change from reporting this OTA as failed.
        if(step == 4 && progress == 100) {
            // Step 4 at 100% is also reported as finished
            mOtaUpgradeStep = 5
            val notification = OtaProgressNotification(5, 100)
            HwDispatcher.instance().notificationSender().otaProgressNotification(notification)
        }

        // Adapters receive the SDK's raw step and progress, never the extra step-5 report.
        serviceCallback.forEach {
            it.value.onGetOtaUpdate(step, progress)
        }
    }

    override fun onSetDeviceCode(result: Int) {
        Log.i(TAG, "onSetDeviceCode [result $result]")
    }

    //===============================
    // Debug information
    //===============================

    override fun onCharacteristicChanged(uuid: String?, data: ByteArray?) {
        // Debug logging only; the data is not forwarded or stored.
        Log.i(TAG, "onCharacteristicChanged [$uuid, ${HDSysUtils.printHexString(data)}]")
    }

    override fun onCharacteristicWrite(uuid: String?, data: ByteArray?, state: Int) {
        Log.i(TAG, "onCharacteristicWrite [$state, $uuid, ${HDSysUtils.printHexString(data)}]")
    }

    override fun onNotifyClassicBtName(name: String?) {
        Log.i(TAG, "onNotifyClassicBtName [$name]")
        // A null name is stored as an empty string.
        mClassicBtDeviceBtName = name ?: ""
    }

    override fun onNotifyClassicBtInfo(btState: Int, bondState: Int, btAddr: String?, ph: String?) {
        Log.i(TAG, "onNotifyClassicBtInfo [$btState, $bondState, $btAddr, $ph]")
        // Clean cache
        mClassicBtDeviceBtName = ""
        // Only btState 1 is handled, and every other value only clears the cached name.
        when (btState) {
            1 -> {
                val bondedDevices: Set<BluetoothDevice> = BluetoothAdapter.getDefaultAdapter().getBondedDevices()
                if(bondedDevices.size > 0) {
                    // This loop only logs; a device that is already bonded still gets a bond
                    // request below, because that request depends on bondState alone.
                    for (bondedDevice in bondedDevices) {
                        Log.i(TAG, "onNotifyClassicBtInfo : ${bondedDevice.address} type: ${bondedDevice.type}")
                        if(bondedDevice.address.equals(btAddr, true)) {
                            Log.i(TAG, "device bonded already")
                        }
                    }
                }

                // Any bondState other than 1 triggers a bond request, and a null btAddr throws at
                // the !! operator.
                if (bondState != 1) {
                    // Insert ':' between byte pairs and drop the trailing one
                    val withColons = btAddr!!.replace(
                        "(.{2})".toRegex(),
                        "$1:"
                    )
                    // Example: "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF:" and then
                    // "AA:BB:CC:DD:EE:FF", the form getRemoteDevice takes. An empty btAddr makes
                    // substring throw.
                    val Mac = withColons.substring(0, withColons.length - 1)
                    Log.i(TAG, "device mac: $Mac")
                    // getRemoteDevice expects uppercase hex pairs separated by colons. The regex
                    // does not change case, so btAddr must already be uppercase.
                    val device = BluetoothAdapter.getDefaultAdapter()
                        .getRemoteDevice(Mac)

                    // Ask the app to create the bond
                    val intent = Intent("demoACTION_NOTIFY_CLASSIC_BT_CREATE_BOND")
                    // setPackage keeps the broadcast inside this app. When the context is null the
                    // package falls back to an empty string, but no broadcast is sent in that case
                    // anyway.
                    val packageName = HwDispatcher.instance().context?.packageName
                    intent.setPackage(packageName ?: "")
                    // BluetoothDevice is Parcelable, so the receiver can read it back from the
                    // "device" extra.
                    intent.putExtra("device", device)
                    val context = HwDispatcher.instance().context;
                    if(context != null) {
                        context.sendBroadcast(intent)
                    } else {
                        Log.i(TAG, "context null cannot send broadcast")
                    }
                }
            }
        }
    }

    override fun onNotifyBindedInfo(action: Int, state: Int) {
        Log.i(TAG, "onNotifyBindedInfo [$action, $state]")
        // Passed to adapters unchanged, with no state kept.
        serviceCallback.forEach {
            it.value.onNotifyBindedInfo(action, state)
        }
    }

    /**
     * This and the remaining SDK callbacks ignore their input, and the two that must return Int
     * return 0.
     */
    override fun onAuthDeviceResult(p0: Int) {}

    override fun onGetChatgptAction(p0: Int) {}

    override fun onGetDeviceDial(p0: String?, p1: String?, p2: Int, p3: Int, p4: Int, p5: Int, p6: Int, p7: Int, p8: Int, p9: Int, p10: Int) {}

    override fun onGetDeviceTime(result: Int, time: String?) {}

    override fun onGetFactoryTestData(p0: ByteArray?) {}

    override fun onGetDeviceState(p0: Boolean, p1: Boolean, p2: Boolean) {}

    override fun onGetDeviceRssi(p0: Int) {}

    override fun onGetTemperatureData(temperature: Int, status: Int) {}

    override fun onSetSleepTime(p0: Int) {}

    override fun onSendVibrationSignal(p0: Int) {}

    override fun onSetTemperatureMode(p0: Int) {}

    override fun onGetDeviceDialCustom(p0: Int, p1: Int, p2: Int, p3: Int) {}

    override fun onEditDeviceDialCustom() {}

    override fun onSetAlarm(p0: Int) {}

    override fun onNotifyDialJsonContent(p0: String?) {}

    override fun onDeviceTestCmd() {}

    override fun onSetEqInfo2(p0: Int, p1: Int, p2: Int, p3: IntArray?): Int {
        return 0
    }

    override fun onNotifyECardNeedUpdate(p0: ByteArray?) {}

    override fun onSendWeather(p0: Int) {}

    override fun onNotifyContactCrc(p0: String?) {}

    override fun onReadCurrentSportData(p0: Int, p1: String?, p2: Int, p3: Int) {}

    override fun onSetReminder(p0: Int) {}

    override fun onNotifyAppId(p0: String?) {}

    override fun onSetDeviceDialState() {}

    override fun onSetIdleTime(p0: Int) {}

    override fun onSetNotify(p0: Int) {}

    override fun onSetDeviceWallpaperState() {}

    override fun onTemperatureModeChange(p0: Int) {}

    override fun onSetFemaleReminder() {}

    override fun onSetDeviceMode(p0: Int) {}

    override fun onGetMultipleSportData(p0: Int, p1: String?, p2: Int, p3: Int) {}

    override fun onSetDeviceInfo(p0: Int) {}

    override fun onNotifySmsRspSend(p0: Int, p1: String?) {}

    override fun onSetAntiLost(p0: Int) {}

    override fun onSetDeviceName(p0: Int) {}

    override fun onGetSportSteps(p0: Int) {}

    override fun onSetReminderText(p0: Int) {}

    override fun onNotifySmsRspNeedUpdate(p0: ByteArray?) {}

    override fun setAutoHeartMode(p0: Int) {}

    override fun onSetBloodOxygenMode(p0: Int) {}

    override fun onSetBPAdjust(p0: Int) {}

    override fun onSetGoalStep(p0: Int) {}

    override fun onSetLanguage(p0: Int) {}

    override fun onReceiveSensorOxygenData(p0: Int) {}

    override fun onSetHourFormat(p0: Int) {}

    override fun onSetDeviceHeartRateArea(p0: Int) {}

    override fun onSetEcgMode(p0: Int, p1: Int) {}

    override fun onGetEcgStartEnd(p0: Int, p1: Int, p2: Long) {}

    override fun onGetEcgValue(p0: Int, p1: IntArray?) {}

    override fun onSetDeviceTime(p0: Int) {}

    override fun onGetPhoneVolume() {}

    override fun onGetEqInfo2(p0: Int, p1: Int, p2: Int, p3: IntArray?): Int {
        return 0
    }

    override fun onGetDeviceCode(p0: ByteArray?) {}

    override fun onGetEcgHistoryData(p0: Int, p1: IntArray?) {}

    override fun onGetEcgHistory(p0: Long, p1: Int) {}
}
