/*
 * Decodes health packets from the ring and turns them into listener and callback calls. parseData
 * dispatches device notifications by the command byte at index 1. backPack handles command
 * acknowledgements by the byte at index 2, then passes them to the base Worker. Historical sync is
 * a two-step exchange: getHistoricalData asks for the record count, the count reply schedules
 * getHistoricalDataReal to request the records, and the records then arrive one packet each until
 * the announced count is reached. A five-second timeout guards the sync and is restarted on every
 * request and record. Skin temperature and step callbacks are cleared after one reply, while the
 * blood oxygen, historical and accelerometer receivers stay set until replaced.
 */
package lib.linktop.carering.work

import lib.linktop.carering.CMD_CLEAR_HISTORICAL_DATA
import lib.linktop.carering.CMD_CTL_BO
import lib.linktop.carering.CMD_GET_BT_DATA
import lib.linktop.carering.CMD_GET_HISTORICAL_DATA_COUNT
import lib.linktop.carering.CMD_GET_HISTORICAL_DATA_LIST
import lib.linktop.carering.CMD_RECEIVE_ACC_DATA
import lib.linktop.carering.CMD_RECEIVE_HISTORICAL_DATA
import lib.linktop.carering.CMD_RECEIVE_HISTORICAL_DATA_2
import lib.linktop.carering.CMD_RECEIVE_HISTORICAL_DATA_3
import lib.linktop.carering.CMD_RECEIVE_HISTORICAL_DATA_COUNT
import lib.linktop.carering.CMD_RECEIVE_OX_HR_HRV_DATA
import lib.linktop.carering.CMD_RECEIVE_SKIN_TEMPERATURE
import lib.linktop.carering.CMD_RECEIVE_STEP_COUNT
import lib.linktop.carering.ICareRingManager
import lib.linktop.carering.Tools
import lib.linktop.carering.api.BoMeasureResult
import lib.linktop.carering.api.HealthApi
import lib.linktop.carering.api.HistoricalData
import lib.linktop.carering.api.OnBloodOxygenMeasurementListener
import lib.linktop.carering.api.OnHistoricalDataListener
import lib.linktop.carering.bitArrayToByte
import lib.linktop.carering.byteToBitArray
import lib.linktop.carering.loge
import lib.linktop.carering.logi
import lib.linktop.carering.packData
import lib.linktop.carering.parseState
import lib.linktop.carering.spell
import lib.linktop.carering.split
import lib.linktop.carering.toByteArrayString
import lib.linktop.carering.toHeartRate
import lib.linktop.carering.toHrv
import lib.linktop.carering.toSkinTemperature
import lib.linktop.carering.toSqrt
import lib.linktop.carering.post
import lib.linktop.carering.postDelayed
import lib.linktop.carering.removePostCallback

class HealthWorker(manager: ICareRingManager) : Worker(manager), HealthApi {
    private val tag = "HealthWorker"

    private var mOnBoMeasurementListener: OnBloodOxygenMeasurementListener? = null
    private var mOnHistoricalDataListener: OnHistoricalDataListener? = null
    /**
     * Cleared after the first step reply, so each registered callback gets at most one result.
     */
    private var mStepsResultCb: ((steps: Pair<Int, Boolean>) -> Unit)? = null
    private var mBtResultCb: ((bt: Double) -> Unit)? = null
    private var mAccResultCb: ((t: Triple<Int, Int, Int>) -> Unit)? = null

    /**
     * Three bytes from beginUUID.split(3), sent with both the count and the list request; it is
     * reset only on completion or timeout, so a later call without a UUID reuses it.
     */
    private var beginUuidBytes: ByteArray? = null
    /**
     * Set on each getHistoricalData call; when true, the count reply ends the exchange without
     * requesting records.
     */
    private var onlyCount = false
    internal var mHistoricalDataCount = 0
    private var mHistoricalDataIndex = 0
    /**
     * Set before the control command is written, so the acknowledgement in backPack reports start
     * or end from the requested state.
     */
    internal var isBoMeasuring = false
    /**
     * 获取历史数据超时回调
     */
    private val mHistoryTimeout = Runnable {
        mOnHistoricalDataListener?.let { update ->
            post { update.onHistoricalDataTimeout() }
        }
        // With the saved UUID dropped, the next request without a UUID is sent with no begin UUID.
        beginUuidBytes = null
        cancelTimeoutTask()
    }

    override fun parseData(data: ByteArray) {
        // 0x81: number of historical records and uuid range
        if (data[1] == CMD_RECEIVE_HISTORICAL_DATA_COUNT) {
            // Resets the counter so the end check against mHistoricalDataCount starts fresh for
            // each sync.
            mHistoricalDataIndex = 0
            //历史数据量最大：0xFFFF = 65535
            mHistoricalDataCount = spell(data[2], data[3])
            val beginUUID = spell(data[4], data[5], data[6])
            val endUUID = spell(data[7], data[8], data[9])
            mOnHistoricalDataListener?.let { update ->
                post { update.onNumberOfHistoricalData(mHistoricalDataCount, endUUID, beginUUID) }
            }
            if (!onlyCount && mHistoricalDataCount > 0) {//只查数量或总数为0不下发获取数据
                // The record request is posted rather than written inside the parser;
                // getHistoricalDataReal restarts the timeout when it runs.
                postDelayed { getHistoricalDataReal() }
            } else {
                cancelTimeoutTask()
            }
        } else if (data[1] == CMD_RECEIVE_HISTORICAL_DATA || data[1] == CMD_RECEIVE_HISTORICAL_DATA_2 || data[1] == CMD_RECEIVE_HISTORICAL_DATA_3) {
            // 0x82 / 0x91 / 0x92: one historical record
            val deviceTime = spell(data[2], data[3], data[4], data[5]) * 1000L
            // The flag is true for the _2 and _3 record variants. The result is read as index 0
            // charging, 1 worn, 2 layout of bytes 13 to 15, 3 motion and 4 workout.
            val stateFields = data[6].parseState(data[1] != CMD_RECEIVE_HISTORICAL_DATA, data[8])
            val hr = data[7].toHeartRate()
            var worn = stateFields[1]
            val rawHrData: String?
            val hrv: Int
            val bo: Int
            val rr: Int?
            if (stateFields[2] == 1) {
                // In this layout bytes 13 and 14 are two raw heart rates and byte 15 is SpO2. If
                // either byte is zero, HRV is 0 and no raw data is kept.
                if (data[13].toInt() != 0 && data[14].toInt() != 0) {
                    val whr1 = data[13].toHeartRate()
                    val whr2 = data[14].toHeartRate()
                    // Both readings at or above 190 while marked worn clear the worn flag.
                    if (worn == 1 && whr1 >= 190 && whr2 >= 190) worn = 0
                    rawHrData = toRawHrData(whr1, whr2)
                    hrv = rawHrData.toHrv(hr)
                } else {
                    hrv = 0
                    rawHrData = null
                }
                bo = spell(data[15])
                rr = null
            } else {
                // Bits of byte 13 decide whether bytes 13 to 15 hold HRV and rr or three raw heart
                // rates; this layout carries no SpO2, so bo is 0.
                val bitParse = data[13].byteToBitArray(8)
                loge(tag, "" + bitParse.contentToString())
                when {
                    bitParse[4] == 0 && bitParse[5] == 1 && bitParse[6] == 1 && bitParse[7] == 1 -> {
                        // HRV joins byte 14 with three bits of byte 13 packed by bitArrayToByte.
                        hrv = spell(data[14], (intArrayOf(bitParse[0], bitParse[1], bitParse[2])).bitArrayToByte())
                        rr = spell(data[15])
                        loge(tag, "" + hrv)
                        rawHrData = null
                    }
                    else -> {
                        // toRawHrData skips zero readings, so 70, 0, 72 gives "70,72".
                        rawHrData = toRawHrData(data[13].toHeartRate(), data[14].toHeartRate(), data[15].toHeartRate())
                        hrv = rawHrData.toHrv(hr)
                        rr = null
                        // Same worn rule as above, but all three readings must be at or above 190.
                        if (worn == 1 && data[13].toHeartRate() >= 190 && data[14].toHeartRate() >= 190 && data[15].toHeartRate() >= 190
                        ) worn = 0
                    }
                }
                bo = 0
            }


            val temp = data[16].toSkinTemperature()

            val steps = spell(data[17], data[18])

            // state bits: 7 charging, 6 worn (cleared above when the readings are invalid)
            val historicalData = HistoricalData(ts = deviceTime,
                uuid = spell(data[9], data[10], data[11]),
                charging = stateFields[0],
                worn = worn,
                motion = stateFields[3],
                heartRate = hr,
                rawHrData = rawHrData,
                hrv = hrv,
                spo2 = bo,
                rr = rr,
                skinTemperature = temp,
                totalSteps = steps,
                fixedStepVer = if (data[1] == CMD_RECEIVE_HISTORICAL_DATA_3) 1 else 0,
                workout = stateFields[4])
            // The end is reached on the Nth record packet received, where N is the count announced
            // in the count reply.
            mHistoricalDataIndex ++
            val end = mHistoricalDataIndex == mHistoricalDataCount
            runTimeoutTask()//刷新超时基准
            // This call is not posted, unlike the other listener calls, so it runs on the thread
            // that delivered the packet, before the completion callback is queued.
            mOnHistoricalDataListener?.onHistoricalData(mHistoricalDataIndex, historicalData, data)
            if (end) {
                cancelTimeoutTask()
                mOnHistoricalDataListener?.let { update ->
                    post { update.onHistoricalDataCompleted() }
                }
                beginUuidBytes = null
            }
        } else if (data[1] == CMD_RECEIVE_OX_HR_HRV_DATA) {
            // 0x83: blood oxygen measurement result
            val result = BoMeasureResult(spell(data[6]), spell(data[2]), data[3].toHeartRate(), (spell(data[4], data[5])).toSqrt(), spell(data[7], data[8]), spell(data[9]), spell(data[10]), spell(data[11], data[12], data[13], data[14]) / 100000.0)
            mOnBoMeasurementListener?.let { update ->
                post { update.onMeasurementResult(result) }
            }
        } else if (data[1] == CMD_RECEIVE_STEP_COUNT) {
            // 0x84: total steps
            val steps = spell(data[2], data[3])
            // Byte 4 equal to 1 marks the step total as cached.
            val isCache = data[4].toInt() == 1
            mStepsResultCb?.let { result ->
                post { result.invoke(steps to isCache) }
            }
            mStepsResultCb = null
        } else if (data[1] == CMD_RECEIVE_SKIN_TEMPERATURE) {
            // 0x85: skin temperature
            val temp = data[2].toSkinTemperature()
            mBtResultCb?.let { result ->
                post { result.invoke(temp) }
            }
            mBtResultCb = null
        } else if (data[1] == CMD_RECEIVE_ACC_DATA) {
            // 0xBE: two accelerometer samples
            var index = 2
            // Each packet carries two samples of six bytes, two each for x, y and z: bytes 2 to 7,
            // then 8 to 13.
            for (i in 0..1) {
                val x = Tools.parseAccData(data[index], data[index + 1])
                val y = Tools.parseAccData(data[index + 2], data[index + 3])
                val z = Tools.parseAccData(data[index + 4], data[index + 5])
                index += 6
                // Invoked directly rather than posted, and kept for every packet until replaced.
                mAccResultCb?.invoke(Triple(x, y, z))
            }
        } else {
            loge(tag, "else parseData(): " + data.toByteArrayString())
        }
    }

    override fun backPack(data: ByteArray) {
        if (data[2] == CMD_GET_HISTORICAL_DATA_COUNT) {
            logi(tag, "send command success: CMD_GET_HISTORICAL_DATA_COUNT")
        } else if (data[2] == CMD_GET_HISTORICAL_DATA_LIST) {
            var errCode = data[4].toInt()
            val bitData = data[5]
            // Error 1 is refined by byte 5: a positive byte gives 1 + byte + 1, so byte 5 = 3
            // reports 5. Byte 5 is signed, so values above 127 leave the code at 1.
            if (errCode == 1 && bitData > 0) {
                errCode += bitData + 1
            }
            // Only a positive code stops the timeout and reports the error; 0 lets the record
            // stream continue.
            if (errCode > 0) {
                cancelTimeoutTask()
                mOnHistoricalDataListener?.let { update ->
                    post { update.onSyncHistoricalDataError(errCode) }
                }
            }
            logi(tag, "send command success: CMD_GET_HISTORICAL_DATA ${data[4].toInt()}, ${data[5].toInt()}")
        } else if (data[2] == CMD_CTL_BO) {
            logi(tag, "send command success: CMD_CTL_BO")
            // Only status 0 at byte 4 notifies the listener; start or end follows isBoMeasuring as
            // set by measureBloodOxygen.
            if (data[4].toInt() == 0) {
                mOnBoMeasurementListener?.let { update ->
                    post { if (isBoMeasuring) update.onMeasurementStart() else update.onMeasurementEnd() }
                }
            }
        } else if (data[2] == CMD_CLEAR_HISTORICAL_DATA) {
            logi(tag, "send command success: CMD_CLEAR_HISTORICAL_DATA")
        } else {
            loge(tag, "else backPack(): " + data.toByteArrayString())
        }
        // Reached from every branch, so the base Worker still sees each acknowledgement, including
        // those registered with addResult.
        super.backPack(data)
    }

    override fun setOnHistoricalDataListener(listener: OnHistoricalDataListener?) {
        mOnHistoricalDataListener = listener
    }

    override fun getHistoricalData(beginUUID: Int?, onlyCount: Boolean) {
        this.onlyCount = onlyCount
        // The timeout starts before the write, so a lost count reply ends in
        // onHistoricalDataTimeout after five seconds.
        runTimeoutTask()
        loge(tag, "beginUUID : $beginUUID")
        // A null or non-positive UUID leaves any saved beginUuidBytes in place.
        if (beginUUID != null && beginUUID > 0) {
            beginUuidBytes = beginUUID.split(3)
        }
        // 12: query the number of historical records
        writeData(if (beginUuidBytes == null) packData(CMD_GET_HISTORICAL_DATA_COUNT) else packData(CMD_GET_HISTORICAL_DATA_COUNT, byteArrayOf(0x00), beginUuidBytes!!))
    }

    override fun clearHistoricalData(result: ((Int) -> Unit)?) {
        // 14: clear historical data
        addResult(CMD_CLEAR_HISTORICAL_DATA, result)
        // The result is registered before sending, so the acknowledgement can find it.
        sendCommand(CMD_CLEAR_HISTORICAL_DATA)
    }

    override fun setOnBloodOxygenMeasurementListener(listener: OnBloodOxygenMeasurementListener?) {
        mOnBoMeasurementListener = listener
    }

    override fun measureBloodOxygen(enable: Boolean, onlyHr: Boolean, result: ((Int) -> Unit)?) {
        // 5: start / stop blood oxygen measurement
        addResult(CMD_CTL_BO, result)
        isBoMeasuring = enable
        // The payload is the enable flag, then 0 for heart rate only or 1 otherwise.
        writeData(packData(CMD_CTL_BO, if (enable) 1 else 0, if (onlyHr) 0 else 1))
    }

    override fun isBloodOxygenMeasuring(): Boolean = isBoMeasuring

    override fun getSkinTemperature(result: ((bt: Double) -> Unit)?) {
        // Cleared after the first temperature reply.
        mBtResultCb = result
        // 7: measure skin temperature
        sendCommand(CMD_GET_BT_DATA)
    }

    override fun getTotalSteps(result: ((steps: Pair<Int, Boolean>) -> Unit)?) {
        // Only stores the callback and writes nothing, so it fires on the next step packet the
        // ring sends.
        mStepsResultCb = result
    }

    override fun registerAccCb(result: ((t: Triple<Int, Int, Int>) -> Unit)?) {
        mAccResultCb = result
    }

    private fun getHistoricalDataReal() {
        // Restarts the five-second window for the first record.
        runTimeoutTask()
        // 13: fetch historical records
        writeData(if (beginUuidBytes == null) packData(CMD_GET_HISTORICAL_DATA_LIST) else packData(CMD_GET_HISTORICAL_DATA_LIST, byteArrayOf(0x00), beginUuidBytes!!))
    }

    fun cancelTimeoutTask() {
        removePostCallback(mHistoryTimeout)
    }

    private fun runTimeoutTask() {
        // Removing first keeps a single pending timeout, so each call pushes the deadline five
        // seconds past the latest packet.
        cancelTimeoutTask()
        postDelayed(mHistoryTimeout, 5 * 1000L)
    }

    /**
     * Joins the positive readings with commas, for example (80, 85, 0) gives "80,85". It returns
     * null when no reading is positive, so toHrv receives null.
     */
    private fun toRawHrData(vararg rawHr: Int): String? {
        val hrData = StringBuilder()
        for (hr in rawHr) {
            if (hr > 0) hrData.append(hr).append(",")
        }
        if (hrData.isNotEmpty() && hrData.endsWith(",")) {
            hrData.deleteCharAt(hrData.length - 1)
            return hrData.toString()
        }
        return null
    }
}
