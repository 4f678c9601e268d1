/*
 * Sends ring settings commands and reads back three device-info replies. Setter methods register
 * their Int callback in the base class's resultMap under the command byte, then write a packData
 * frame. When the ring acknowledges, backPack matches data[2] against the known setter commands
 * and hands the frame to Worker.backPack, which fires and removes that callback. Getter methods
 * keep a single callback field per query and send a bare command; parseData, keyed on data[1],
 * decodes the reply, posts the value to that callback and clears the field. A getter called again
 * before its reply arrives replaces the earlier callback.
 */
package lib.linktop.carering.work

import java.util.Calendar
import lib.linktop.carering.ICareRingManager
import lib.linktop.carering.api.HRMeasureParam
import lib.linktop.carering.api.SettingsApi
import lib.linktop.carering.logi
import lib.linktop.carering.packData
import lib.linktop.carering.post
import lib.linktop.carering.spell
import lib.linktop.carering.split
import lib.linktop.carering.toByteArrayString

class SettingsWorker(
    manager: ICareRingManager
) : Worker(manager), SettingsApi {

    private var tag = "SettingsWorker"

    override fun backPack(data: ByteArray) {
        // Acks carry the command byte at index 2; anything not listed returns before
        // super.backPack, so a callback registered for it stays in resultMap.
        val cmd = data[2]
        when (cmd) {
            CMD_SET_BO -> logi(tag, "send command success: CMD_SET_BO")
            CMD_SET_BO_PARAM -> logi(tag, "send command success: CMD_SET_SOS_PARAM")
            CMD_SET_HR_BT -> logi(tag, "send command success: CMD_SET_HR_BT")
            CMD_SET_WORKOUT_MODE -> logi(tag, "send command success: CMD_SET_WORKOUT_MODE")
            CMD_TIMESTAMP_SYNC -> logi(tag, "send command success: CMD_TIMESTAMP_SYNC")
            CMD_SET_CHARGING_TYPE -> logi(tag, "send command success: CMD_SET_CHARGING_TYPE")
            CMD_SET_BLUETOOTH_NAME -> logi(tag, "send command success: CMD_SET_BLUETOOTH_NAME")
            CMD_SET_HR_MEASURE_PARAM -> logi(tag, "send command success: CMD_SET_HR_MEASURE_PARAM")
            CMD_GET_DEVICE_INFO_5 -> logi(tag, "send command success: CMD_GET_DEVICE_INFO_5")
            CMD_TEST_MODE -> logi(tag, "send command success: CMD_TEST_MODE")
            else -> {
                logi(tag, "unknown back pack ${data.toByteArrayString()}")
                return
            }
        }
        super.backPack(data)
    }

    override fun parseData(data: ByteArray) {
        // Replies carry their type at index 1, not index 2 as acks do; unmatched types are
        // ignored.
        val cmd = data[1]
        when (cmd) {
            CMD_GET_DEVICE_INFO_1_RSP -> {
                // 获取充电方式
                val chargingType = spell(data[14])
                // The callback is posted rather than called inline, and the field is cleared even
                // when null, so each reply serves at most one getChargingType call.
                mCbChargingType?.let { cb ->
                    post { cb(chargingType) }
                }
                mCbChargingType = null
            }

            CMD_GET_DEVICE_INFO_2_RSP -> {
                // 获取血氧参数
                val param = Pair(spell(data[17]).let { if (it == 0) 1 else it }, data[18].toInt() == 1)
                mCbBloodOxygenParam?.let { cb ->
                    post { cb(param) }
                }
                mCbBloodOxygenParam = null
            }

            CMD_GET_DEVICE_INFO_5_RSP -> {
                // 获取心率检测参数
                val param = HRMeasureParam(
                    spell(data[2]),
                    spell(data[3], data[4], data[5], data[6]),
                    spell(data[7], data[8], data[9], data[10]),
                    spell(data[11], data[12], data[13], data[14])
                )
                // Duration comes from the single byte at index 2, and the three following fields
                // come from four bytes each at 3–6, 7–10 and 11–14, matching the widths
                // setHeartRateMeasureParam writes.
                mCbHRMeasureParam?.let { cb ->
                    post { cb(param) }
                }
                mCbHRMeasureParam = null
            }
        }
    }

    override fun setWorkoutMode(on: Boolean, interval: Int, duration: Int, result: ((Int) -> Unit)?) {
        addResult(CMD_SET_WORKOUT_MODE, result)
        // The frame body is the on flag followed by interval and duration, each passed to split
        // with width 2.
        writeData(packData(CMD_SET_WORKOUT_MODE, (if (on) 1 else 0).split(), interval.split(2), duration.split(2)))
    }

    override fun setHealthMeasurement(on: Boolean, hrInterval: Int, btInterval: Int, result: ((Int) -> Unit)?) {
        addResult(CMD_SET_HR_BT, result)
        // Eight zero bytes sit between the on flag and the two intervals, so hrInterval and
        // btInterval land after them at fixed offsets.
        writeData(packData(CMD_SET_HR_BT, (if (on) 1 else 0).split(), ByteArray(8), hrInterval.split(2), btInterval.split(2)))
    }

    override fun setBloodOxygenMeasurement(
        on: Boolean,
        startHH: Int,
        startMM: Int,
        startSS: Int,
        endHH: Int,
        endMM: Int,
        endSS: Int,
        interval: Int,
        result: ((Int) -> Unit)?
    ) {
        addResult(CMD_SET_BO, result)
        // Each time is four bytes: hour, minute, second and a trailing zero; toByte keeps only the
        // low 8 bits, so out-of-range values wrap rather than fail.
        writeData(
            packData(
                CMD_SET_BO,
                (if (on) 1 else 0).split(),
                byteArrayOf(startHH.toByte(), startMM.toByte(), startSS.toByte(), 0),
                byteArrayOf(endHH.toByte(), endMM.toByte(), endSS.toByte(), 0),
                interval.split(2)
            )
        )
    }

    override fun setBloodOxygenParams(sampleRate: Int, withSignal: Boolean, result: ((Int) -> Unit)?) {
        addResult(CMD_SET_BO_PARAM, result)
        writeData(packData(CMD_SET_BO_PARAM, sampleRate.split(), (if (withSignal) 1 else 0).split()))
    }

    private var mCbBloodOxygenParam: ((Pair<Int, Boolean>) -> Unit)? = null

    override fun getBloodOxygenParams(result: ((Pair<Int, Boolean>) -> Unit)?) {
        // Only one pending callback is held; the CMD_GET_DEVICE_INFO_2_RSP branch of parseData
        // delivers it and clears it.
        mCbBloodOxygenParam = result
        sendCommand(CMD_GET_DEVICE_INFO_2)
    }

    /**
     * 对时
     * timestamp单位为毫秒
     * */
    override fun timestampSync(timestamp: Long, result: ((Int) -> Unit)?) {
        addResult(CMD_TIMESTAMP_SYNC, result)
        // Calendar.getInstance uses the default time zone, so the date bytes are local time while
        // the first field is epoch seconds.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        val year = calendar.get(Calendar.YEAR).split(2)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        val second = calendar.get(Calendar.SECOND)
        // Calendar.MONTH is zero-based, hence month + 1: a March timestamp gives MONTH 2 and a
        // month byte of 3.
        val yearMonthDayHourMinuteSecond = byteArrayOf(year[0], year[1], (month + 1).toByte(), day.toByte(), hour.toByte(), minute.toByte(), second.toByte())
        logi(tag, "date:${calendar.get(Calendar.YEAR)}-${month+1}-${day} $hour:$minute:$second, ${yearMonthDayHourMinuteSecond.toByteArrayString()}")
        // The body holds timestamp / 1000 split into four bytes, followed by the seven date bytes.
        writeData(packData(CMD_TIMESTAMP_SYNC, (timestamp / 1000).toInt().split(4), yearMonthDayHourMinuteSecond))
    }


    override fun setChargingType(type: Int, result: ((Int) -> Unit)?) {
        addResult(CMD_SET_CHARGING_TYPE, result)
        // Only the low 8 bits of type are sent.
        writeData(packData(CMD_SET_CHARGING_TYPE, type.toByte()))
    }

    private var mCbChargingType: ((Int) -> Unit)? = null
    override fun getChargingType(result: ((Int) -> Unit)?) {
        mCbChargingType = result
        sendCommand(CMD_GET_DEVICE_INFO_1)
    }

    override fun setBluetoothName(name: String, result: ((Int) -> Unit)?) {
        addResult(CMD_SET_BLUETOOTH_NAME, result)
        // Encoded as US-ASCII, where String.toByteArray replaces characters outside that set with
        // '?'.
        writeData(packData(CMD_SET_BLUETOOTH_NAME, name.toByteArray(Charsets.US_ASCII)))
    }

    private var mCbHRMeasureParam: ((HRMeasureParam) -> Unit)? = null

    override fun getHeartRateMeasureParam(result: ((HRMeasureParam) -> Unit)?) {
        mCbHRMeasureParam = result
        sendCommand(CMD_GET_DEVICE_INFO_5)
    }

    override fun setHeartRateMeasureParam(param: HRMeasureParam, result: ((Int) -> Unit)?) {
        addResult(CMD_SET_HR_MEASURE_PARAM, result)
        writeData(
            packData(
                CMD_SET_HR_MEASURE_PARAM,
                param.duration.split(),
                param.samplingThreshold.split(4),
                param.samplingFluctuationRange1.split(4),
                param.samplingFluctuationRange2.split(4)
            )
        )
    }

    override fun setTestMode(accOn: Boolean, result: ((Int) -> Unit)?) {
        addResult(CMD_TEST_MODE, result)
        // The body is eleven bytes, all zero except byte 0, which is set to 1, and byte 4, which
        // holds the accOn flag.
        writeData(packData(CMD_TEST_MODE, ByteArray(11) { 0 }.apply {
            this[0] = 1
            this[4] = if (accOn) 1 else 0
        }))
    }

    private companion object {
        /**
         * Query commands that the getters send, and the reply types that parseData matches against
         * data[1].
         */
        const val CMD_GET_DEVICE_INFO_1 = 0x0f.toByte()
        const val CMD_GET_DEVICE_INFO_2 = 0x10.toByte()
        const val CMD_GET_DEVICE_INFO_5 = 0x3d.toByte()

        const val CMD_GET_DEVICE_INFO_1_RSP = 0x87.toByte()
        const val CMD_GET_DEVICE_INFO_2_RSP = 0x88.toByte()
        const val CMD_GET_DEVICE_INFO_5_RSP = 0x8f.toByte()

        const val CMD_SET_BO_PARAM = 0x16.toByte()          // 设置血氧参数
        const val CMD_SET_BO = 0x03.toByte()                // 设置血氧测量
        const val CMD_SET_HR_BT = 0x02.toByte()             // 设置心率、体温测量
        const val CMD_SET_WORKOUT_MODE = 0x20.toByte()      // 设置运动模式
        const val CMD_TIMESTAMP_SYNC = 0x04.toByte()        // 同步时间戳
        const val CMD_SET_CHARGING_TYPE = 0x1a.toByte()     // 设置充电方式
        const val CMD_SET_BLUETOOTH_NAME = 0x1d.toByte()     // 设置蓝牙名称
        const val CMD_SET_HR_MEASURE_PARAM = 0x3c.toByte()  // 设置心率检测参数
        const val CMD_TEST_MODE = 0x39.toByte()             // 进入测试模式
    }

}
