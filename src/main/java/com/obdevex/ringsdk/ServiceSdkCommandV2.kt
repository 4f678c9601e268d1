/*
 * Serves as the ring SDK's single entry point. It hands binding and sport calls to DeviceManager
 * and SportManager, and blood glucose calls to the bloodglu request functions. It also builds
 * Bluetooth command byte arrays and sends them through BtHelper.requestHex on an IO coroutine.
 * Data requests first add their callback to a list in Constant and only then send the command, so
 * the callback is registered before the request goes out. The send methods launch and return at
 * once, and none of them returns a result to its caller.
 */
package com.obdevex.ringsdk

import com.obdevex.aizo.commend.AizoComHelp
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.callback.VibrateAlarmsCallback
import com.obdevex.ringsdk.vibrate.VibrateManager
import com.android.ktx.coroutinescope.Ktx.runIo
import android.content.Context
import com.obdevex.ringsdk.be.BaseManager
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.callback.HealthDataCallback
import com.obdevex.ringsdk.callback.ICallback
import com.obdevex.ringsdk.callback.SleepDataCallback
import com.obdevex.ringsdk.callback.SportLiveDataCallback
import com.obdevex.ringsdk.callback.SportRecordCallback
import com.obdevex.ringsdk.callback.SportStatusCallback
import com.obdevex.ringsdk.callback.StepDataCallback
import com.google.gson.Gson
import com.obdevex.ringsdk.bean.DeviceAuthResult
import com.obdevex.ringsdk.bean.GetActxaJWTToken
import com.obdevex.ringsdk.bean.UserUpdate
import com.obdevex.ringsdk.bloodglu.RetryQuestResult
import com.obdevex.ringsdk.bloodglu.checkMacAuthorityResult
import com.obdevex.ringsdk.bloodglu.socketRequest
import com.obdevex.ringsdk.bloodglu.socketRequestWithTimeout
import com.obdevex.ringsdk.bloodglu.uploadBloodGluActivate
import com.obdevex.ringsdk.ext.toJsonString
import com.obdevex.ringsdk.sport.SportManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 获取数据
 */
object ServiceSdkCommandV2 : BaseManager() {

    /**
     * Must be assigned before it is read: reading it unassigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    fun notifyBoundDevice(deviceName: String, deviceMac: String, callback: BCallback) =
        DeviceManager.notifyBoundDevice(deviceName, deviceMac, callback)

    fun requestConnectionPriority() {
        // The fully qualified name calls the package-level suspend function rather than this
        // member, which would otherwise call itself.
        aLifeScope.launch { com.obdevex.ringsdk.requestConnectionPriority() }
    }

    /** 一天的健康数据，回调用后即移除 */
    fun getHealthData(timeInMills: Long, callback: HealthDataCallback) {
        // The callback is added before the request is launched, so it is already in the list when
        // the request goes out.
        Constant.healthDataCallback.add(callback)
        aLifeScope.launch { this.getHealthData(timeInMills) }
    }

    fun getSleepData(timeInMills: Long, callback: SleepDataCallback) {
        Constant.sleepDataCallback.add(callback)
        // This calls the one-argument overload below, which sends the command and returns at once.
        getSleepData(timeInMills)
    }

    /** callback(步数, 千卡, 距离) */
    fun getStepData(callback: (step: Long, kcal: Float, distance: Int) -> Unit) {
        Constant.stepDataCallbacks.add(object : StepDataCallback {
            // Adapts the listener interface to the lambda, widening the Int step count to Long.
            override fun onStepDataCallback(step: Int, kcal: Float, distance: Int) = callback(step.toLong(), kcal, distance)
        })
        getStepData()
    }

    fun getSportStatus(callback: SportStatusCallback) = SportManager.getSportStatus(callback)

    fun sportStart(sportType: Int, sportId: Long, callback: ICallback) = SportManager.onStart(sportType, sportId, callback)

    fun sportPause(sportType: Int, sportId: Long, callback: ICallback) = SportManager.onPause(sportType, sportId, callback)

    fun sportResume(sportType: Int, sportId: Long, callback: ICallback) = SportManager.onResume(sportType, sportId, callback)

    fun sportStop(sportType: Int, sportId: Long, callback: ICallback, recordCallback: SportRecordCallback) =
        SportManager.onStop(sportType, sportId, callback, recordCallback)

    fun getSportLiveData(sportType: Int, sportId: Long, callback: SportLiveDataCallback) =
        SportManager.getSportLiveData(sportType, sportId, callback)

    fun sportStopAndGetRecord(sportId: Long, sportType: Int, callback: ICallback, recordCallback: SportRecordCallback) =
        SportManager.sportStopAndGetRecord(sportId, sportType, callback, recordCallback)

    /**
     * Serializes the map to JSON and returns the parsed token, suspending until socketRequest
     * answers.
     */
    suspend fun createBloodGluUserRequest(params: Map<String, Any>): GetActxaJWTToken = socketRequest(params.toJsonString())

    /**
     * Uses the timeout variant, so the caller must handle a null UserUpdate.
     */
    suspend fun updateBloodGluUserRequest(params: Map<String, Any>): UserUpdate? = socketRequestWithTimeout(params.toJsonString())

    /** 带令牌刷新的血糖服务请求，结果按 T 解析 */
    suspend inline fun <reified T> retryQuestRequest(json: String): T? =
        RetryQuestResult(json)()?.let { Gson().fromJson(Gson().toJson(it), T::class.java) }

    suspend fun fetchDeviceAuthResult(): DeviceAuthResult = checkMacAuthorityResult()

    suspend fun activateBloodGluDevice() = uploadBloodGluActivate()

    /**
     * The frame is the two bytes 0xCC, 0x70 followed by the time bytes AizoComUtil.getTimeByte
     * derives from timeInMills. runIo runs the write off the caller's thread, and await keeps this
     * coroutine alive until the write finishes.
     */
    fun getSleepData(timeInMills: Long) {
        GlobalScope.launch {
            runIo {
                BtHelper.requestHex(
                    ByteUtil.concatAll(byteArrayOf(0xCC.toByte(), 0x70), AizoComUtil.getTimeByte(timeInMills))
                )
            }.await()
        }
    }

    /**
     * Same frame layout as getSleepData, with 0x71 as the second byte.
     */
    fun getSleepDetail(timeInMills: Long) {
        GlobalScope.launch {
            runIo {
                BtHelper.requestHex(
                    ByteUtil.concatAll(byteArrayOf(0xCC.toByte(), 0x71), AizoComUtil.getTimeByte(timeInMills))
                )
            }.await()
        }
    }

    fun getSleepTotal(timeInMills: Long) {
        GlobalScope.launch {
            runIo {
                BtHelper.requestHex(
                    ByteUtil.concatAll(byteArrayOf(), AizoComUtil.getTimeByte(timeInMills))
                )
            }.await()
        }
    }

    /**
     * Takes its frame from AizoComHelp.getCommod instead of building one by concatenation, and
     * carries no time bytes.
     */
    fun getStepData() {
        GlobalScope.launch {
            runIo {
                BtHelper.requestHex(
                    AizoComHelp.getCommod(0x33, 0x33)
                )
            }.await()
        }
    }

    //获取震动列表
    fun getVibrateAlarm(callback: VibrateAlarmsCallback) {
        // After await, execution resumes on GlobalScope's default dispatcher, so onVibrateAlarms
        // is not called on the main thread.
        GlobalScope.launch {
            val result = runIo {
                VibrateManager.getAllAlarm()
            }.await()
            callback.onVibrateAlarms(result)
        }
    }

    //查询各种提醒的开关
    fun getVibrateToggle(type: Int) {
        // Waits for the query to finish inside the coroutine, but this method returns at once and
        // gives the caller no value.
        GlobalScope.launch {
            runIo {
                VibrateManager.query(type)
            }.await()
        }
    }
}

/**
 * Calls BtHelper directly, without going through aLifeScope, and is visible only inside this
 * module.
 */
internal fun requestConnectionPriorityIo() = BtHelper.requestConnectionPriority()
