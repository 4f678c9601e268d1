package com.obdevex.ringsdk.be

import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.ringsdk.CallBackAction
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.ServiceSdkCommandV2SendDeviceConfig
import com.obdevex.ringsdk.ServiceSdkCommandV2SendMeasureDataV1
import com.obdevex.ringsdk.ServiceSdkCommandV2SendPowerState
import com.obdevex.ringsdk.ServiceSdkCommandV2SendSosState
import com.obdevex.ringsdk.battery.PowerState
import com.obdevex.ringsdk.bean.HealthDataBean
import com.obdevex.ringsdk.bean.SleepRecord
import com.obdevex.ringsdk.callback.HealthDataCallback
import com.obdevex.ringsdk.callback.SleepDataCallback
import com.obdevex.ringsdk.callback.SportRecordCallback
import com.obdevex.ringsdk.callback.StepDataCallback
import com.obdevex.ringsdk.ext.allZero
import com.obdevex.ringsdk.measure.MeasureResult
import com.obdevex.ringsdk.sos.DeviceSos
import com.obdevex.ringsdk.sport.BeSportDataUtil

/**
 * 解析戒指上报的帧并分发给 Constant 中的回调（数值均为大端无符号）：
 * - 39 01 电量 充电状态 → powerStateCallback
 * - 33 33 步数(4) 热量(4, 0.01 千卡) 距离(4, 厘米) → stepDataCallbacks（一次性）
 * - CC 70 日期(6) 再每段 5 字节：开始分钟(2) 结束分钟(2) 状态(1)，分钟相对当天零点 → sleepDataCallback（一次性）
 * - CC 61 日期(6) 再每条 8 字节：分钟(2) 心率 血氧 HRV 体温(2, 0.01 ℃) 压力；不带记录的帧表示当天结束
 *   → healthDataCallback 的 onReceive / onFinish（结束后清空）
 * - 31 52 类型 成功(1) 值(2)：心率、血氧为整数，体温为 0.01 ℃ → measureCallback（一次性）
 * - 10 02 是否支持触控设置 → deviceConfigCallback
 * - 81 40 SOS 状态 → sosStateCallback
 * - 95 17 运动记录 → sportRecordCallback（一次性）
 * - 31 53 / 31 54 心电数据与结束 → BeEcgDataUtilX
 */
object BeDataReceive {

    fun receive(frame: ByteArray) {
        if (frame.size < 2) return
        val u = { i: Int -> frame[i].toInt() and 0xFF }
        when ((u(0) shl 8) or u(1)) {
            0x3901 -> if (frame.size >= 4) dispatch(Constant.powerStateCallback, false, ServiceSdkCommandV2SendPowerState(PowerState(u(2), u(3))))
            0x3333 -> if (frame.size >= 14) {
                val (_, step, kcal, distance) = frame.split(2, 4, 4, 4)
                dispatch<StepDataCallback>(Constant.stepDataCallbacks, true) {
                    it.onStepDataCallback(step.toIntBig(), kcal.toIntBig() / 100f, distance.toIntBig())
                }
            }
            0xCC70 -> if (frame.size >= 8) {
                val day = AizoComUtil.getTimeLong(frame.copyOfRange(2, 8))
                val records = records(frame, 5).map {
                    SleepRecord(day + it.copyOfRange(0, 2).toIntBig() * 60_000L, day + it.copyOfRange(2, 4).toIntBig() * 60_000L, it[4].toInt())
                }
                dispatch<SleepDataCallback>(Constant.sleepDataCallback, true) { it.sleepData(records.toMutableList()) }
            }
            0xCC61 -> if (frame.size >= 8) {
                val day = AizoComUtil.getTimeLong(frame.copyOfRange(2, 8))
                val list = records(frame, 8).map {
                    val b = { i: Int -> it[i].toInt() and 0xFF }
                    HealthDataBean(day + it.copyOfRange(0, 2).toIntBig() * 60_000L, b(2), b(3), b(4), it.copyOfRange(5, 7).toIntBig() / 100f, b(7))
                }
                if (list.isEmpty()) {
                    dispatch<HealthDataCallback>(Constant.healthDataCallback, true) { it.onFinish(day) }
                } else {
                    dispatch<HealthDataCallback>(Constant.healthDataCallback, false) { it.onReceive(list.toMutableList()) }
                }
            }
            0x3152 -> if (frame.size >= 6) {
                val value = frame.copyOfRange(4, 6).toIntBig()
                val type = u(2)
                val result = MeasureResult(result = u(3) == 1, type = type).apply {
                    when (type) {
                        1 -> heartrate = value
                        2 -> bloodoxygen = value
                        6 -> bodytemp = value / 100f
                    }
                }
                dispatch(Constant.measureCallback, true, ServiceSdkCommandV2SendMeasureDataV1(result))
            }
            0x1002 -> if (frame.size >= 3) dispatch(Constant.deviceConfigCallback, false, ServiceSdkCommandV2SendDeviceConfig(DeviceConfig(u(2) == 1)))
            0x8140 -> if (frame.size >= 3) dispatch(Constant.sosStateCallback, false, ServiceSdkCommandV2SendSosState(DeviceSos(u(2), System.currentTimeMillis())))
            0x3153, 0x3154 -> BeEcgDataUtilX.receive(frame)
            0x9517 -> {
                val record = BeSportDataUtil.parseSportRecordBytes(frame.copyOfRange(2, frame.size))
                dispatch<SportRecordCallback>(Constant.sportRecordCallback, true) { it.onSportRecord(record) }
            }
        }
    }

    /** 帧头和日期之后的定长记录 */
    private fun records(frame: ByteArray, size: Int): List<ByteArray> =
        (0 until (frame.size - 8) / size).map { frame.copyOfRange(8 + it * size, 8 + (it + 1) * size) }

    /** once 时只移除这次调用过的回调：回调里新加的（如下一天的请求）等下一帧 */
    @Suppress("UNCHECKED_CAST")
    private fun <T> dispatch(list: MutableList<T>, once: Boolean, action: (T) -> Unit) {
        val called = list.toList()
        CallBackAction(list as MutableList<Any>, false, action).invoke()
        if (once) list.removeAll(called)
    }

    /** 全部为 0 或空 */
    fun isAllNull2(bytes: ByteArray): Boolean = bytes.allZero()
}
