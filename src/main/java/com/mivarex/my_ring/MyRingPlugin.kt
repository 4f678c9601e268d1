/*
 * Bridges a Flutter method channel named "my_ring" to the native ring Bluetooth stack. Calls from
 * Dart are dispatched by method name in onMethodCall to RingPluginDeposit,
 * BleDevManager.singleton, AccountSp.singleton or MainViewModel, and most branches reply before
 * any asynchronous work has finished. Events flow the other way: a connection listener and two
 * LiveData observers push connection, bind-state and bonded-device changes back to Dart through
 * channel.invokeMethod. onAttachedToEngine must run before any of this, because it creates the
 * channel that every callback uses. onDetachedFromEngine removes those same registrations again.
 */
package com.mivarex.my_ring

import android.bluetooth.BluetoothDevice
import android.os.Build
import android.util.Log
import androidx.lifecycle.Observer
import com.mivarex.my_ring.ota.FirmwareUpgradeResult
import com.mivarex.my_ring.util.AccountSp
import com.mivarex.my_ring.util.GLog
import com.mivarex.gswellness.hardware.composer.utils.GsonUtils
import com.mivarex.my_ring.util.postDelay
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import lib.linktop.carering.api.BleDevice
import org.json.JSONObject

class MyRingPlugin : FlutterPlugin, MethodCallHandler {
    private val TAG = "MyRingPlugin"

    /**
     * Assigned only in onAttachedToEngine, so any listener or observer firing before attach would
     * throw UninitializedPropertyAccessException when it touches the channel.
     */
    private lateinit var channel: MethodChannel

    /**
     * Registered with BleDevManager while the plugin is attached; each callback logs and forwards
     * a Dart event of the same name, with its arguments packed in a map.
     */
    private val bleConnectionListener = object : OnBleConnectCb() {

        override fun onBleConnectFail() {
            GLog.e(TAG, "OnBleConnectCb -> onBleConnectFail")
            channel.invokeMethod("onBleConnectFail", mapOf<String, Any>())
        }

        override fun onBleConnectedDevice(device: BluetoothDevice?) {
            GLog.e(TAG, "OnBleConnectCb -> onBleConnectedDevice[${device?.address ?: ""}]")
            // A null device sends no event at all, so Dart only gets onBleConnectedDevice with a
            // real device, though its name may still be null in the map.
            device ?: run {
                Log.e(TAG, "device is null !!!")
                return
            }

            channel.invokeMethod("onBleConnectedDevice",
                mapOf<String, Any?>(
                    "name" to device.name,
                    "address" to device.address
                ))
        }

        override fun onBleReady() {
            GLog.e(TAG, "OnBleConnectCb -> onBleReady")
            channel.invokeMethod("onBleReady", mapOf<String, Any>())
        }

        override fun onBluetoothOrLocationDisabled(bluetoothOff: Boolean) {
            GLog.e(TAG, "OnBleConnectCb -> onBluetoothOrLocationDisabled[$bluetoothOff]")
            channel.invokeMethod("onBluetoothOrLocationDisabled", mapOf<String, Any>(
                "bluetoothOff" to bluetoothOff
            ))
        }

        override fun onBleState(state: Int) {
            // The address is not passed to this callback; it is read from the device being
            // prepared for connection and falls back to "" when none is set.
            val address = BleDevManager.singleton.prepareBleDevice?.device?.address ?: ""
            GLog.e(TAG, "OnBleConnectCb -> onBleState[$state, ${address}]")
            channel.invokeMethod("onBleState", mapOf<String, Any?>(
                "state" to state,
                "address" to address))
        }

        override fun onOEMCertificationError(code: Int, error: String?) {
            GLog.e(TAG, "onOEMCertificationError -> [$code, $error]")
            channel.invokeMethod("onOEMCertificationError", mapOf<String, Any?>(
                "code" to code,
                "error" to (error ?: "")
            ))
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "my_ring")
        channel.setMethodCallHandler(this)
        // RingPluginDeposit is handed the same channel, so it can send its own events to Dart.
        RingPluginDeposit.initialize(channel)

        // observeForever ties the observers to no lifecycle, so they stay active until they are
        // removed explicitly in onDetachedFromEngine.
        BleDevManager.singleton.register(RingMediator.context, bleConnectionListener)
        BleDevManager.singleton.bindState.observeForever(bindStateObserver)
        BleDevManager.singleton.bondBleDevice.observeForever(bondBleDeviceObserver)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        GLog.i(TAG, "call native method : ${call.method}")
        // Each branch must reply exactly once through result (success, error or notImplemented),
        // because a Flutter result accepts only one reply.
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }

            "initializeWithResult" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }

            "enableBluetooth" -> {
                RingPluginDeposit.enableBluetooth()
                result.success(0)
            }

            "startScan" -> {
                // A missing argument defaults to false, as do the other optional flags below.
                val rescan = call.argument<Boolean?>("rescan") ?: false
                RingPluginDeposit.startScan(rescan)
                result.success(null)
            }

            "stopScan" -> {
                RingPluginDeposit.stopScan()
                result.success(null)
            }

            "retryConnect" -> {
                RingPluginDeposit.retryConnect()
                result.success(0)
            }

            "connectByAddress" -> {
                val address = call.argument<String?>("address")
                val color = call.argument<Int?>("color") ?: 0
                val size = call.argument<Int?>("size") ?: 0
                // A null or empty address replies with an error whose code and message are both
                // "address is empty", and no connection is attempted.
                if (address.isNullOrEmpty()) {
                    result.error("address is empty", "address is empty", null)
                } else {
                    connectByAddress(address, color, size, result)
                }
            }

            "selectDay" -> {
                // The timestamp arrives as a String and is parsed with toLong; a missing value
                // becomes "0", so day 0 is selected.
                val time = call.argument<String?>("time") ?: "0"
                RingPluginDeposit.selectDay(time.toLong())
                result.success(null)
            }

            "checkBond" -> {
                val isSetupNew = call.argument<Boolean?>("isSetupNew") ?: false
                BleDevManager.singleton.checkBond(isSetupNew)
                result.success(null)
            }

            "refreshData" -> {
                RingPluginDeposit.refreshData()
                result.success(null)
            }

            "loadHistorical" -> {
                MainViewModel.get().loadHistorical(0L)
                result.success(null)
            }

            "getData" -> {
                val ble = BleDevManager.singleton
                // While a firmware upgrade is running the fetch is skipped; otherwise it is
                // deferred through postDelay. Either way the reply is sent immediately with null.
                if (!ble.isUpgrading) {
                    postDelay {
                        ble.getData()
                    }
                }
                result.success(null)
            }

            "loadDetailData" -> {
                val timeType = call.argument<Int?>("timeType") ?: 0
                val dataType = call.argument<Int?>("dataType") ?: 0
                RingPluginDeposit.loadDetailData(timeType, dataType)
                result.success(null)
            }

            "getDeviceInfo" -> {
                // The load is requested first, then the stored values are read straight from
                // AccountSp. If the load completes asynchronously, the reply can carry previously
                // stored values. The reply is a JSON string such as
                // {"firmwareVersion":…,"serialNumber":…}.
                BleDevManager.singleton.loadFirmwareAndSerialNumber()
                val firmwareVersion = AccountSp.singleton.getBondBleDeviceFirmwareVersion()
                val serialNumber = AccountSp.singleton.getSerialNumber()
                val json = JSONObject()
                json.put("firmwareVersion", firmwareVersion)
                json.put("serialNumber", serialNumber)
                result.success(json.toString())
            }

            "factoryReset" -> {
                val forced = call.argument<Boolean?>("forced") ?: false
                factoryReset(forced, result)
            }

            "clearBondDevice" -> {
                RingPluginDeposit.clearBondDevice()
                result.success(0)
            }

            "reboot" -> {
                reboot()
                result.success(null)
            }

            "disconnect" -> {
                BleDevManager.singleton.disconnect()
                result.success(null)
            }

            "savePersonalInfo" -> {
                // Missing values default to 0. Height and weight are converted to Float before
                // storage, and the last flag is always passed as false.
                val birthday = call.argument<Long?>("birthday") ?: 0
                val height = call.argument<Int?>("height") ?: 0
                val weight = call.argument<Int?>("weight") ?: 0
                val gender = call.argument<Int?>("gender") ?: 0
                AccountSp.singleton.putPersonalInfo(birthday, height.toFloat(), weight.toFloat(), gender, false)
                result.success(null)
            }

            "clearPersonalInfo" -> {
                AccountSp.singleton.clearPersonalInfo()
                result.success(null)
            }

            "startTraining" -> {
                val type = call.argument<Int?>("type") ?: 0
                // A type of zero or less, including a missing one, replies -1 and starts nothing;
                // a positive type starts training and replies 0.
                if (type <= 0) {
                    result.success(-1)
                } else {
                    RingPluginDeposit.startTraining(type)
                    result.success(0)
                }
            }

            "cancelTraining" -> {
                RingPluginDeposit.cancelTraining()
                result.success(0)
            }

            "upgradeFirmware" -> {
                val json = call.argument<String?>("info") ?: ""
                // A missing or empty "info" string, or JSON that GsonUtils cannot turn into a
                // FirmwareUpgradeResult, starts no upgrade. The reply is null in every case, so
                // Dart cannot tell whether an upgrade began.
                if (json.isNotEmpty()) {
                    GsonUtils.fromJson(json, FirmwareUpgradeResult::class.java)?.let {
                        RingPluginDeposit.upgradeFirmware(it)
                    }
                }
                result.success(null)
            }

            "exportHisData" -> {
                RingPluginDeposit.exportHisDataToLocal()
                result.success(null)
            }

            "exportSleepData" -> {
                RingPluginDeposit.exportSleepDataToLocal()
                result.success(null)
            }

            "importHisData" -> {
                RingPluginDeposit.importHisDataFromLocal()
                result.success(null)
            }

            "calcSleepData" -> {
                RingPluginDeposit.calcSleepDataFromHistorical()
                result.success(0)
            }

            "saveUserProfile" -> {
                val token = call.argument<String?>("token") ?: ""
                val account = call.argument<String?>("account") ?: ""
                RingPluginDeposit.saveUserProfile(token, account)
                result.success(null)
            }

            "clearUserProfile" -> {
                RingPluginDeposit.clearUserProfile()
                result.success(null)
            }

            "updateHistoricalUploadOffsetTs" -> {
                // As with selectDay, the offset arrives as a String parsed with toLong, and a
                // missing value becomes 0.
                val offsetTs = call.argument<String?>("offsetTs") ?: "0"
                RingPluginDeposit.updateHistoricalUploadOffsetTs(offsetTs.toLong())
                result.success(null)
            }

            "updateSleepUploadOffsetTs" -> {
                val offsetTs = call.argument<String?>("offsetTs") ?: "0"
                RingPluginDeposit.updateSleepUploadOffsetTs(offsetTs.toLong())
                result.success(null)
            }

            "clearAllData" -> {
                RingPluginDeposit.clearAllData()
                result.success(0)
            }

            "acceptNap" -> {
                val dateTime = call.argument<Long?>("dateTime") ?: 0
                val readinessBonusPoints = call.argument<Int?>("readinessBonusPoints") ?: 0
                val sleepBonusPoints = call.argument<Int?>("sleepBonusPoints") ?: 0
                // A nap is accepted only when dateTime is positive; missing bonus points default
                // to 0.
                if (dateTime > 0) {
                    RingPluginDeposit.acceptNap(dateTime, readinessBonusPoints, sleepBonusPoints)
                }
                result.success(null)
            }

            else -> {
                // Any method name not listed above is reported to Dart as not implemented.
                result.notImplemented()
            }
        }

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Teardown releases RingPluginDeposit, unregisters the listener and both observers,
        // cancels any training, and only then detaches the call handler.
        RingPluginDeposit.finalize()

        BleDevManager.singleton.unregister(RingMediator.context, bleConnectionListener)
        BleDevManager.singleton.bindState.removeObserver(bindStateObserver)
        BleDevManager.singleton.bondBleDevice.removeObserver(bondBleDeviceObserver)
        RingPluginDeposit.cancelTraining()
        channel.setMethodCallHandler(null)
    }

    /**
     * Stores a BleDevice built from the found device, with the caller's color and size and fixed
     * zeros and nulls for the remaining constructor arguments, as prepareBleDevice before calling
     * connect. onBleState later reads its address from this same field. The reply is true as soon
     * as connect is called; the outcome arrives later as listener events.
     */
    private fun connectByAddress(address: String, color: Int, size: Int, result: Result) {
        val device = BleDevManager.singleton.findDeviceByAddress(address)
        BleDevManager.singleton.prepareBleDevice = BleDevice(device, color, size, 0, null, 0, null, 0)
        BleDevManager.singleton.connect()
        result.success(true)
    }

    /**
     * Both paths reply only inside the factoryReset completion callback, so the Dart call waits
     * for the reset and gets no reply if the callback never runs. Forced resets bindState to 0,
     * which bindStateObserver forwards as onBindStateChange. Non-forced clears the bonded device
     * in memory and in AccountSp, plus the prepared device; bondBleDeviceObserver then sends
     * onBondBleDeviceChange with an empty map.
     */
    private fun factoryReset(forced: Boolean, result: Result) {
        if (forced) {
            BleDevManager.singleton.factoryReset {
                BleDevManager.singleton.bindState.value = 0
                result.success(true)
            }
        } else {
            BleDevManager.singleton.factoryReset {
                BleDevManager.singleton.bondBleDevice.value = null
                BleDevManager.singleton.prepareBleDevice = null
                AccountSp.singleton.putBondBleDevice(null)
                result.success(true)
            }
        }
    }

    private fun reboot() {
        BleDevManager.singleton.reboot()
    }

    /**
     * Forwards every bind-state value to Dart as onBindStateChange, for example {"bindState": 0}
     * after a forced factory reset.
     */
    private val bindStateObserver = Observer { bindState: Int ->
        GLog.e(TAG, "receive bindState: $bindState")
        channel.invokeMethod("onBindStateChange", mapOf<String, Any?>("bindState" to bindState))
    }

    /**
     * A null bonded device is sent as an empty map; otherwise the map holds only the device
     * address, so Dart sees no "address" key once the bond is cleared.
     */
    private val bondBleDeviceObserver = Observer { cc: BleDevice? ->
        GLog.e(TAG, "receive bondBleDevice: $cc")
        val map = if (cc == null) {
            mapOf<String, String?>()
        } else {
            mapOf<String, String?>("address" to cc.device.address)
        }
        channel.invokeMethod("onBondBleDeviceChange", map)
    }

}
