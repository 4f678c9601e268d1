/*
 * Holds SDK-wide values in one singleton: bounds for heart rate, blood oxygen, body and surface
 * temperature, stress, HRV and respiration, each with an "invalid" value, plus sleep type and
 * stage codes, device type codes, day limits around today, a UUID list and listener lists. Every
 * invalid value sits below its range's minimum, e.g. INVALID_HR 0 against MIN_HR 40 and
 * INVALID_ENV_TP -100 against MIN_ENV_TP -60, so it cannot pass as a real reading. The invalid
 * values and surface-temperature bounds are var, so reassigning one changes it for all readers.
 * omsUrl returns the obdevex.oms.url system property when set, otherwise its argument, which
 * defaults to EIOT_PAAS_OMS_URL.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.callback.DeviceConfigCallback
import com.obdevex.ringsdk.callback.DeviceSosCallback
import com.obdevex.ringsdk.callback.EmotionDataCallback
import com.obdevex.ringsdk.callback.HealthDataCallback
import com.obdevex.ringsdk.callback.PowerStateCallback
import com.obdevex.ringsdk.callback.SleepDataCallback
import com.obdevex.ringsdk.callback.SleepDetailCallback
import com.obdevex.ringsdk.callback.SleepTotalCallback
import com.obdevex.ringsdk.callback.SportRecordCallback
import com.obdevex.ringsdk.callback.StepDataCallback
import com.obdevex.ringsdk.ecg.ECGCallback
import com.obdevex.ringsdk.measure.MeasureResultCallback
import java.util.UUID

/**
 * As a Kotlin object this has a single instance, so every field here, the mutable lists included,
 * is shared by all code that reads Constant.
 */
object Constant {

    /**
     * 服务器地址
     */
    const val APP_BASE_URL = "https://ring-api.example:8182/"

    /**
     * OMS服务器
     */
    const val EIOT_PAAS_OMS_URL = APP_BASE_URL + "oms?type=app"

    /**
     * OTA服务器
     */
    const val EIOT_PAAS_OTA_URL = APP_BASE_URL + "ota?type=app"

    /**
     * OMS 服务器的实际地址：设置 obdevex.oms.url 可指向别的服务器（如本机）
     */
    fun omsUrl(default: String = EIOT_PAAS_OMS_URL): String = System.getProperty("obdevex.oms.url") ?: default

    /**
     * 心率最小值
     */
    val MIN_HR = 40

    /**
     * 心率最大值
     */
    val MAX_HR = 220

    /**
     * 血氧最小值
     */
    val MIN_BO = 60
    /**
     * 血氧最大值
     */
    val MAX_BO = 100

    /**
     * 应用单位
     */
    const val UNIT_METR: Int = 1
    /**
     * Unit code 2, distinct from UNIT_METR's 1, so either unit fits in one Int and the two can be
     * told apart by value.
     */
    const val UNIT_IMPE: Int = 2

    /**
     * 体温最小值
     */
    val MIN_TP: Double = 26.0

    /**
     * 体温最大值
     */
    val MAX_TP: Double = 42.0

    /**
     * 表温最小值
     */
    var MIN_ENV_TP: Float = -60f

    /**
     * 表温最大值
     */
    var MAX_ENV_TP: Float = 116f
    /**
     * 压力最小值
     */
    val MIN_STRESS: Int = 1

    /**
     * 压力最大值
     */
    val MAX_STRESS: Int = 100

    /**
     * 睡眠类型-夜间睡眠
     */
    val SLEEP_NIGHT: Int = 0

    /**
     * 睡眠类型-小睡
     */
    val SLEEP_NAP: Int = 1

    /**
     * 睡眠状态-深睡
     */
    val DEEP: Int = 2

    /**
     * 小睡判定阈值
     */
    val NAP_THRESHOLD: Int = 180

    /**
     * 无效的心率值
     */
    var INVALID_HR: Int = 0

    /**
     * 无效的Hrv值
     */
    var INVALID_HRV: Int = -1

    /**
     * Hrv最小值
     */
    val MIN_HRV: Int = 0

    /**
     * Hrv最大值
     */
    val MAX_HRV: Int = 180

    /**
     * 无效的血氧值
     */
    var INVALID_BO: Int = 0

    /**
     * 无效的体温值
     */
    var INVALID_TP: Float = 0f

    /**
     * 无效的表温值
     */
    var INVALID_ENV_TP: Float = -100f

    /**
     * 无效的呼吸值
     */
    var INVALID_RESP: Float = 0.0f

    /**
     * 呼吸最小值
     */
    val MIN_RESP: Float = 5.0f

    /**
     * 呼吸最大值
     */
    val MAX_RESP: Float = 44.0f

    /**
     * 无效的计步值
     */
    var INVALID_STEP: Long = -1

    /**
     * 无效的热量值
     */
    var INVALID_CALORIE: Float = -1.0f

    /**
     * 无效的距离值
     */
    var INVALID_DISTANCE: Float = -1.0f

    /**
     * 无效的压力值
     */
    var INVALID_STRESS: Int = -1

    /**
     * 最早时间戳
     * 2000-01-01 00:00:00 (UTC+8)
     */
    const val TIME_LIMIT_EARLIEST: Long = 946656000000L

    /**
     * 今日前时间限制(天)
     */
    const val TIME_LIMIT_BEFORE_TODAY: Int = 30

    /**
     * 今日后时间限制(天)
     */
    const val TIME_LIMIT_AFTER_TODAY: Int = 2

    /**
     * 浅睡
     */
    val LIGHT: Int = 1

    /**
     * 醒
     */
    val AWAKE: Int = 3

    /**
     * 未佩戴
     */
    val NOTWEAR: Int = 4

    /**
     * 快速眼动睡眠
     */
    val EYE: Int = 5

    /**
     * 关机
     */
    val POWEROFF: Int = 7

    /**
     * 智能手表类型
     */
    val DEVICE_TYPE_SMARTWATCH: Int = 0x01

    /**
     * 老年手表类型
     */
    val DEVICE_TYPE_ELDERWATCH: Int = 0x02

    /**
     * 智能戒指类型
     */
    val DEVICE_TYPE_SMARTRING: Int = 0x03

    /**
     * 蓝牙集线器类型
     */
    val DEVICE_TYPE_BTHUB: Int = 0x04


    /**
     * 查找设备uuid
     */
    val UUID_FIND_RING = UUID.fromString("0000DF31-0000-1000-8000-00805f9b34fb")
    /**
     * Built on first read and seeded with UUID_FIND_RING alone; being a MutableList, further UUIDs
     * can be appended and every reader of Constant sees them.
     */
    val uuidFindList by lazy { mutableListOf(
        UUID_FIND_RING,
    ) }


    /*      ↓↓↓↓↓↓    回调监听容器    ↓↓↓↓↓↓    */
    var deviceConfigCallback = mutableListOf<DeviceConfigCallback>()

    /**
     * Like the other containers here, this is a var holding a MutableList, so listeners can be
     * added or removed in place and the whole list can also be replaced by a new one.
     */
    var powerStateCallback = mutableListOf<PowerStateCallback>()

    var sosStateCallback = mutableListOf<DeviceSosCallback>()

    /**
     * Each container starts empty; nothing in this object adds to them or walks them.
     */
    var healthDataCallback = mutableListOf<HealthDataCallback>()

    var sleepDetailCallback = mutableListOf<SleepDetailCallback>()

    var sleepTotalCallback = mutableListOf<SleepTotalCallback>()

    var sleepDataCallback = mutableListOf<SleepDataCallback>()

    /**
     * MeasureResultCallback is imported from the measure package and ECGCallback from ecg, while
     * the other listener types come from the callback package.
     */
    var measureCallback = mutableListOf<MeasureResultCallback>()

    var sportRecordCallback = mutableListOf<SportRecordCallback>()

    var emotionCallback = mutableListOf<EmotionDataCallback>()

    var stepDataCallbacks = mutableListOf<StepDataCallback>()

    var ecgMeasureCallback = mutableListOf<ECGCallback>()
    /*      ↑↑↑↑↑↑    回调监听容器    ↑↑↑↑↑↑    */
}
