/*
 * Connects a Flutter MethodChannel named "hardware_composer" to a vendor hardware SDK that
 * HwDispatcher selects and holds. Attaching to the engine stores the application context,
 * registers this object as the channel's handler, and initializes the HwDispatcher and
 * HwPersistence singletons. onMethodCall reads the typed arguments on the calling thread, then
 * runs the SDK call inside launchIO and sends its value back through the Result. "initSdk" is the
 * call that hands the vendor name and this channel to the dispatcher through initializeVendor.
 * Activity attach and detach events are forwarded to the dispatcher, while the service hooks only
 * log.
 */
package com.mivarex.gswellness.hardware.composer

import android.content.Context
import android.os.Build
import android.util.Log

import androidx.annotation.NonNull

import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.hardware.composer.control.HwPersistence
import com.mivarex.gswellness.hardware.composer.model.DailySportData
import com.mivarex.gswellness.hardware.composer.model.DeviceInfo
import com.mivarex.gswellness.hardware.composer.model.DeviceState
import com.mivarex.gswellness.hardware.composer.model.DeviceTouchState
import com.mivarex.gswellness.hardware.composer.model.SportRequest
import com.mivarex.gswellness.hardware.composer.utils.GsonUtils
import com.mivarex.gswellness.hardware.composer.utils.NumberUtils
import com.mivarex.gswellness.hardware.composer.utils.launchIO

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.service.ServiceAware
import io.flutter.embedding.engine.plugins.service.ServicePluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class HardwareComposerPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, ServiceAware {
    /**
     * simpleName gives "HardwareComposerPlugin", which every Log call in this class uses as its
     * tag.
     */
    private val TAG = HardwareComposerPlugin::class.simpleName

    /// The MethodChannel used for the communication between Flutter and native Android
    ///
    /// It is registered when the plugin is attached to the Flutter Engine and unregistered
    /// when the plugin is detached from it
    private lateinit var channel: MethodChannel
    /**
     * Holds the application context rather than an Activity, so it outlives activity recreation;
     * reading it before onAttachedToEngine throws because it is lateinit.
     */
    private lateinit var mContext: Context

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        Log.i(TAG, "onAttachedToEngine")
        mContext = flutterPluginBinding.applicationContext
        // The Dart side must open a channel with this exact name, or its calls never reach this
        // handler.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "hardware_composer")
        channel.setMethodCallHandler(this)
        val dispatcher = HwDispatcher.instance()
        dispatcher.bindContext(mContext)
        val persistence = HwPersistence.instance()
        persistence.initialize(mContext)
    }

    /**
     * Every required argument is cast before launchIO starts, so a missing key or wrong type
     * throws here on the calling thread and no SDK work is started.
     */
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        val method = call.method
        val arguments = call.arguments
        // A null or non-map argument becomes an empty map, so every lookup returns null; the cast
        // on the next line does not check that the keys really are Strings.
        val argumentsMap = if (arguments is Map<*, *>) {
            arguments as Map<String, Any>
        } else {
            emptyMap()
        }
        Log.i(TAG, "receive call from flutter --- ${call.method} --- ${call.arguments}")

        when (method) {
            "initSdk" -> {
                // "vendor" is required and must be a String.
                val sdkName = argumentsMap["vendor"] as String
                Log.i(TAG, "initSDK --- ${sdkName}")
                launchIO {
                    // An unsupported vendor gets -2 and returns early, so initializeVendor and
                    // initSDK are skipped and the dispatcher is left as it was.
                    if (!HwDispatcher.instance().supportVendor(sdkName)) {
                        result.success(-2)
                        return@launchIO
                    }
                    // Runs before getSDK on the next line, so initSDK is called on the SDK for the
                    // vendor just named.
                    HwDispatcher.instance().initializeVendor(sdkName, channel)
                    val initRes = HwDispatcher.instance().getSDK().initSDK(mContext)
                    result.success(initRes)
                }
            }

            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }

            "boundDevice" -> {
                launchIO {
                    result.success(HwDispatcher.instance().getSDK().boundDevice(argumentsMap))
                }
            }

            "startScan" -> {
                // Flutter's standard codec delivers a Dart int that fits 32 bits as an Integer, so
                // this cast needs a value in that range.
                val scanMode = argumentsMap["scanMode"] as Int
                launchIO {
                    HwDispatcher.instance().getSDK().startScan(scanMode)
                }
            }

            "stopScan" -> {
                launchIO {
                    HwDispatcher.instance().getSDK().stopScan()
                }
            }

            "checkDevicePaired" -> {
                val mac = argumentsMap["macAddress"] as String
                launchIO {
                    result.success(HwDispatcher.instance().getSDK().checkDevicePaired(mac))
                }
            }

            "connect" -> {
                val deviceName = argumentsMap["deviceName"] as String
                val macAddress = argumentsMap["macAddress"] as String
                launchIO {
                    result.success(HwDispatcher.instance().getSDK().connect(deviceName, macAddress))
                }
            }

            "disconnect" -> {
                val deviceName = argumentsMap["deviceName"] as String
                val macAddress = argumentsMap["macAddress"] as String
                launchIO {
                    result.success(HwDispatcher.instance().getSDK().disconnect(deviceName, macAddress))
                }
            }

            "setHrMonitorTime" -> {
                val seconds = argumentsMap["seconds"] as Int
                launchIO {
                    result.success(HwDispatcher.instance().getSDK().setHrMonitorTime(seconds))
                }
            }

            "startTraining" -> {
                val type = argumentsMap["type"] as Int
                launchIO {
                    result.success(HwDispatcher.instance().getSDK().startTraining(type))
                }
            }

            // 同步运动记录
            "syncSportRecord" -> {
                // A missing or null "lastSyncTime" becomes 0. The value goes through
                // NumberUtils.castToLong because the codec may deliver a Dart int as Integer or
                // Long depending on its size, and a plain Long cast would reject the Integer case.
                val lastSyncTime = NumberUtils.castToLong(argumentsMap["lastSyncTime"] ?: 0)
                launchIO {
                    // Goes through reply, so a Unit result is sent as true and a model object as
                    // its JSON string.
                    result.reply(HwDispatcher.instance().getSDK().syncSportRecord(lastSyncTime))
                }
            }

            // 同步睡眠记录
            "syncSleepRecord" -> {
                val lastSyncTime = NumberUtils.castToLong(argumentsMap["lastSyncTime"] ?: 0)
                launchIO {
                    result.reply(HwDispatcher.instance().getSDK().syncSleepRecord(lastSyncTime))
                }
            }

            // 同步心率记录
            "syncHrRecord" -> {
                val lastSyncTime = NumberUtils.castToLong(argumentsMap["lastSyncTime"] ?: 0)
                launchIO {
                    // Receives the Result itself and must send the reply, since no success call
                    // follows in this branch.
                    syncHrRecordAndReply(lastSyncTime, result)
                }
            }
            "syncTempRecord" -> {
                val lastSyncTime = NumberUtils.castToLong(argumentsMap["lastSyncTime"] ?: 0)
                launchIO {
                    result.reply(HwDispatcher.instance().getSDK().syncTempRecord(lastSyncTime))
                }
            }

            // 同步HRV记录
            "syncHrvRecord" -> {
                val lastSyncTime = NumberUtils.castToLong(argumentsMap["lastSyncTime"] ?: 0)
                launchIO {
                    result.reply(HwDispatcher.instance().getSDK().syncHrvRecord(lastSyncTime))
                }
            }

            // 同步血氧记录
            "syncSpo2Record" -> {
                val lastSyncTime = NumberUtils.castToLong(argumentsMap["lastSyncTime"] ?: 0)
                launchIO {
                    result.reply(HwDispatcher.instance().getSDK().syncSpo2Record(lastSyncTime))
                }
            }

            // 同步呼吸率记录
            "syncBreathRate" -> {
                val lastSyncTime = NumberUtils.castToLong(argumentsMap["lastSyncTime"] ?: 0)
                launchIO {
                    // Uses success directly, so the SDK's value reaches the codec without the Unit
                    // or JSON conversion that reply applies.
                    result.success(HwDispatcher.instance().getSDK().syncBreathRate(lastSyncTime))
                }
            }

            // 同步午睡记录
            "syncNapRecord" -> {
                val lastSyncTime = NumberUtils.castToLong(argumentsMap["lastSyncTime"] ?: 0)
                launchIO {
                    result.reply(HwDispatcher.instance().getSDK().syncNapRecord(lastSyncTime))
                }
            }

            // 设置用户资料
            "setUserProfile" -> {
                launchIO {
                    // Passes the whole argument map, so the SDK decides which profile keys it
                    // reads.
                    result.success(HwDispatcher.instance().getSDK().setUserProfile(argumentsMap))
                }
            }

            "syncDeviceInfo" -> {
                launchIO {
                    result.reply(HwDispatcher.instance().getSDK().syncDeviceInfo())
                }
            }
            "syncDeviceState" -> {
                launchIO {
                    result.reply(HwDispatcher.instance().getSDK().syncDeviceState())
                }
            }
            "factoryReset" -> {
                launchIO {
                    result.success(HwDispatcher.instance().getSDK().factoryReset())
                }
            }
            "reboot" -> {
                launchIO {
                    result.success(HwDispatcher.instance().getSDK().reboot())
                }
            }
            "getTouchState" -> {
                launchIO {
                    // A DeviceTouchState result reaches Dart as a JSON string through reply.
                    result.reply(HwDispatcher.instance().getSDK().getTouchState())
                }
            }
            "setTouchState" -> {
                launchIO {
                    // The whole argument map goes to the SDK, and the result is logged before it
                    // is sent.
                    val res = HwDispatcher.instance().getSDK().setTouchState(argumentsMap)
                    Log.i(TAG, "set touch state res [$res]")
                    result.success(res)
                }
            }
            "pairingDevice" -> {
                val macAddress = argumentsMap["macAddress"] as String
                launchIO {
                    result.success(HwDispatcher.instance().getSDK().pairingDevice(macAddress))
                }
            }
            "otaCheck" -> {
                launchIO {
                    result.success(HwDispatcher.instance().getSDK().otaCheck())
                }
            }
            "otaUpgrade" -> {
                launchIO {
                    HwDispatcher.instance().getSDK().otaUpgrade(argumentsMap)
                }
            }
            "fetchTouchWorkingState" ->{
                launchIO {
                    result.success(HwDispatcher.instance().getSDK().fetchTouchWorkingState())
                }
            }
            "updateTouchWorkingState" ->{
                // Must be an Int, as with the other Int arguments.
                val touchWorkingState = argumentsMap["touchWorkingState"] as Int
                launchIO {
                    result.success(HwDispatcher.instance().getSDK().updateTouchWorkingState(touchWorkingState))
                }
            }
            "sportStart" -> {
                val sportType = argumentsMap["sportType"] as Int
                // Casting to Number and then calling toLong accepts both Integer and Long from the
                // codec, so a sportId of 5 sent as an Integer becomes 5L. sportType must still be
                // an Int.
                val sportId = (argumentsMap["sportId"] as Number).toLong()
                // SportRequest takes the id first and the type second.
                val sportReq = SportRequest(sportId, sportType)
                launchIO {
                    result.success(HwDispatcher.instance().getSDK().sportStart(sportReq))
                }
            }
            "sportPause" -> {
                launchIO {
                    result.success(HwDispatcher.instance().getSDK().sportPause())
                }
            }
            "sportResume" -> {
                launchIO {
                    result.success(HwDispatcher.instance().getSDK().sportResume())
                }
            }
            "sportStop" -> {
                launchIO {
                    result.success(HwDispatcher.instance().getSDK().sportStop())
                }
            }
            "checkSportStatus" -> {
                launchIO {
                    result.success(HwDispatcher.instance().getSDK().checkSportStatus())
                }
            }
            "resetSportStatus" -> {
                launchIO {
                    result.success(HwDispatcher.instance().getSDK().resetSportStatus())
                }
            }
            "removeBoundDevice" -> {
                launchIO {
                    HwDispatcher.instance().getSDK().removeBoundDevice(argumentsMap)
                }
            }
            "getTouchVideoOpMode" -> {
                launchIO {
                    val mode = HwDispatcher.instance().getSDK().getTouchVideoOpMode()
                    // The mode object is serialized to a JSON string here because the codec cannot
                    // carry arbitrary objects.
                    val json = GsonUtils.toJson(mode)
                    Log.e(TAG, "get touch video op mode res [$json]")
                    result.success(json)
                }
            }
            "setTouchVideoOpMode" -> {
                launchIO {
                    val res = HwDispatcher.instance().getSDK().setTouchVideoOpMode(argumentsMap)
                    Log.i(TAG, "set touch video op mode res [$res]")
                    result.success(res)
                }
            }

            else -> {
                // An unknown method name makes the Dart caller get a MissingPluginException.
                result.notImplemented()
            }
        }
    }

    /**
     * Replies in what Flutter's codec carries: Unit as true, as syncHrRecordAndReply does, and a
     * model object as its JSON string, as getTouchVideoOpMode does.
     */
    private fun Result.reply(value: Any?) = success(when (value) {
        // Unit matches by equality with the Unit object. The four model types listed are converted
        // to JSON, and any other value, null included, passes through unchanged, so an Int or a
        // List reaches the codec as it is.
        Unit -> true
        is DeviceInfo, is DeviceState, is DeviceTouchState, is DailySportData -> GsonUtils.toJson(value)
        else -> value
    })

    /**
     * Clearing the handler first stops new calls from reaching this instance before the dispatcher
     * tears down the SDK.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
        Log.i(TAG, "onDetachedFromEngine")
        channel.setMethodCallHandler(null)
        HwDispatcher.instance().deInitSDK()
    }

    /**
     * The dispatcher receives the Activity on both attach and reattach, and drops it on both kinds
     * of detach, so it holds one only while the plugin is attached to an Activity.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Log.i(TAG, "onAttachedToActivity")
        HwDispatcher.instance().attachActivity(binding.activity)
    }

    /**
     * Configuration changes detach here and come back through
     * onReattachedToActivityForConfigChanges with the new Activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        Log.i(TAG, "onDetachedFromActivityForConfigChanges")
        HwDispatcher.instance().detachActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        Log.i(TAG, "onReattachedToActivityForConfigChanges")
        HwDispatcher.instance().attachActivity(binding.activity)
    }

    override fun onDetachedFromActivity() {
        Log.i(TAG, "onDetachedFromActivity")
        HwDispatcher.instance().detachActivity()
    }

    /**
     * Service binding only logs; no dispatcher state depends on it.
     */
    override fun onAttachedToService(binding: ServicePluginBinding) {
        Log.i(TAG, "onAttachedToService")
    }

    override fun onDetachedFromService() {
        Log.i(TAG, "onDetachedFromService")
    }
}
