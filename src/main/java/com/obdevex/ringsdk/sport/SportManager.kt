/*
 * Drives a ring's workout session over Bluetooth: it reads the current sport status, starts,
 * pauses, resumes and stops a session, polls live workout data and requests stored sport records.
 * Each public method logs the call, launches a coroutine in aLifeScope, runs the device exchange
 * inside runIo and hands the outcome to the caller's callback through runMain. Start, pause,
 * resume and stop all read the device's answer from byte index 8 and turn it into a result code
 * for ICallback. Constant.sportRecordCallback is shared state: onStart empties it, and
 * getSportRecord appends to it before sending the record request.
 */
package com.obdevex.ringsdk.sport

import com.android.ktx.coroutinescope.Ktx.runIo
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.be.BaseManager
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.bean.SportLiveData
import com.obdevex.ringsdk.callback.ICallback
import com.obdevex.ringsdk.callback.SportLiveDataCallback
import com.obdevex.ringsdk.callback.SportRecordCallback
import com.obdevex.ringsdk.callback.SportStatusCallback
import com.obdevex.ringsdk.ext.allZero
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.logIx
import com.obdevex.ringsdk.util.TimeUtil

object SportManager : BaseManager() {
    const val tag: String = "运动流程tag"

    /**
     * A reply of fewer than 10 bytes goes to sportStatusFailure. Otherwise the status flag, sport
     * type and session id are parsed and passed to sportStatusSuccess on the main thread.
     */
    fun getSportStatus(callback: SportStatusCallback) {
        logBx("调用getSportStatus", tag)
        aLifeScope.launch {
            val resultBytes = runIo { sportStatusBytes() }.await()
            if (resultBytes == null || resultBytes.size < 10) {//防止数组下标越界
                runMain { sportStatusFailure(callback) }
                return@launch
            }
            // The lengths 2, 1, 1 and size-4 add up to the whole reply. For a 10-byte reply, byte
            // 2 becomes haveSport, byte 3 the type, and bytes 4 to 9 the id field.
            val bytes = resultBytes.split(intArrayOf(2, 1, 1, resultBytes.size - 4))
            val haveSport = bytes[1].toIntBig()
            val type = bytes[2].toIntBig()
            // An all-zero id field means no session and gives 0, instead of a time converted by
            // AizoComUtil.getTimeLong.
            val sportId = if (bytes[3].allZero()) 0L else AizoComUtil.getTimeLong(bytes[3])
            logIx("haveSport:$haveSport,type:$type,sportId:$sportId,zero:${bytes[3].allZero()}", tag)
            runMain { sportStatusSuccess(callback, haveSport, type, sportId) }
        }
    }

    fun onStart(sportType: Int, sportId: Long, callback: ICallback) {
        // Record callbacks added by earlier getSportRecord calls are dropped here, so a new
        // session starts with an empty list.
        Constant.sportRecordCallback.clear()
        logBx("调用开始运动：sportType = ${sportType} SportId=${sportId}, time=${TimeUtil.getTimeStr9((sportId))}", tag)
        aLifeScope.launch {
            val resultBytes = runIo { sportStartBytes(sportType, sportId) }.await()
            // A null reply and a reply shorter than 9 bytes both report 0, as does any status byte
            // other than 1. Only a status byte of 1 at index 8 reports 1.
            if (resultBytes == null) {
                logBx("蓝牙设备不支持运动，supportSport=false", tag)
                runMain { callback.result(0) }
                return@launch
            }
            if (resultBytes.size < 9) {
                runMain { callback.result(0) }
                return@launch
            }
            val result = resultBytes[8]

            if (result == 1.toByte())
                runMain { callback.result(1) }
            else
                runMain { callback.result(0) }
            return@launch
        }
    }

    /**
     * The status byte at index 8 is passed through when it is 1 or 3. Any other value, a null
     * reply, or a reply under 9 bytes reports 0.
     */
    fun onPause(sportType: Int, sportId: Long, callback: ICallback) {
        logBx("调用onPause  sportType= $sportType  sportId= $sportId", tag)
        aLifeScope.launch {
            val resultBytes = runIo { SportHelp.sendSportPause(sportType, sportId) }.await()
            if (resultBytes == null) {
                runMain { callback.result(0) }
                return@launch
            }
            if (resultBytes.size < 9) {
                runMain { callback.result(0) }
                return@launch
            }
            when (resultBytes[8]) {
                1.toByte() -> runMain { callback.result(1) }
                3.toByte() -> runMain { callback.result(3) }
                else -> runMain { callback.result(0) }
            }
        }
    }

    /**
     * Mirrors onPause, but sends SportHelp.sendSportResume.
     */
    fun onResume(sportType: Int, sportId: Long, callback: ICallback) {
        logBx("调用onResume  sportType= $sportType  sportId= $sportId", tag)
        aLifeScope.launch {
            val resultBytes = runIo { SportHelp.sendSportResume(sportType, sportId) }.await()
            if (resultBytes == null) {
                runMain { callback.result(0) }
                return@launch
            }
            if (resultBytes.size < 9) {
                runMain { callback.result(0) }
                return@launch
            }
            when (resultBytes[8]) {
                1.toByte() -> runMain { callback.result(1) }
                3.toByte() -> runMain { callback.result(3) }
                else -> runMain { callback.result(0) }
            }
        }
    }

    /**
     * On a status byte of 1, the caller first gets 1 on the main thread. Then getSportRecord runs
     * inside runIo and this coroutine waits for it. Any other outcome reports 0 and requests no
     * record.
     */
    fun onStop(sportType: Int, sportId: Long, callback: ICallback, recordCallback: SportRecordCallback) {
        logBx("调用onStop  sportType= $sportType  sportId= $sportId", tag)
        aLifeScope.launch {
            val resultBytes = runIo { SportHelp.sendSportStop(sportType, sportId) }.await()
            if (resultBytes == null) {
                runMain { callback.result(0) }
                return@launch
            }
            if (resultBytes.size < 9) {
                runMain { callback.result(0) }
                return@launch
            }

            val status = resultBytes[8]

            if (status == 1.toByte()) {
                runMain { callback.result(1) }
                runIo { getSportRecord(recordCallback) }.await()
            } else
                runMain { callback.result(0) }
            return@launch
        }
    }

    /**
     *  获取实时运动数据
     */
    fun getSportLiveData(sportType: Int, sportId: Long, callback: SportLiveDataCallback) {
        logBx("调用getSportLiveData  sportType= $sportType  sportId= $sportId", tag)
        aLifeScope.launch {
            runIo {
                val resultBytes = BtHelper.requestHex(
                        SportHelp.getRealSportDataForRing(sportType, sportId),
                        38470)
                if (resultBytes != null && resultBytes.size > 2) {
                    // Pieces of 2, 6, 1, 1 and size-10 bytes: the fourth piece is the state code
                    // and the fifth holds the live data items. For example, a 42-byte reply gives
                    // a 32-byte payload.
                    val bytes = resultBytes.split(intArrayOf(2, 6, 1, 1, resultBytes.size - 10))

                    // Guards the reads of bytes[3] and bytes[4] below.
                    if (bytes.size < 5) return@runIo
                    val code = bytes[3].toIntBig()
                    // A code of 3 means the device has already ended the session, as the log
                    // states. In that case a single SportLiveData with zeroed figures is sent, so
                    // the caller still sees the code.
                    if (code == 3) {
                        logBx("蓝牙设备已结束运动", tag)
                        val sportLiveData =
                                SportLiveData(sportId, sportType, code, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0, 0)
                        runMain { callback.onSportLiveData(sportLiveData) }
                    } else {
                        val sportByte = bytes[4]
                        val length = sportByte.size
                        // each live data item is 16 bytes long
                        if (length % 16 != 0) return@runIo
                        // A 48-byte payload gives three items, each delivered as its own
                        // onSportLiveData call. A 40-byte payload fails the check above and
                        // delivers nothing.
                        val loop = length / 16
                        for (i in 0 until loop) {
                            val itemBytes = ByteArray(16)
                            System.arraycopy(sportByte, i * 16, itemBytes, 0, 16)
                            // If one item fails to parse, the loop stops there, and items already
                            // delivered stay delivered.
                            val sportDetail = BeSportDataUtil.parseSportDetailBytes(sportId, sportType, itemBytes)
                                    ?: return@runIo

                            logBx("收到运动实时数据：=$sportDetail", tag)
                            val sportLiveData = SportLiveData(sportId, sportType, code, sportDetail.time, sportDetail.step, sportDetail.calorie, sportDetail.dist, sportDetail.pace, sportDetail.speed, sportDetail.cadence, sportDetail.hr)
                            runMain { callback.onSportLiveData(sportLiveData) }
                        }
                    }
                }
            }.await()
        }
    }

    /**
     * Same flow as onStop, but the stop packet comes from sportStopAndGetRecordBytes, and the
     * parameters arrive in the order sportId, sportType.
     */
    fun sportStopAndGetRecord(sportId: Long, sportType: Int, callback: ICallback, recordCallback: SportRecordCallback) {
        logBx("sportStopAndGetRecord 发送运动结束报文：SportId=$sportId, SportType=$sportType", tag)
        aLifeScope.launch {
            val resultBytes =
                    runIo { sportStopAndGetRecordBytes(sportType, sportId) }.await()
            if (resultBytes == null) {
                runMain { callback.result(0) }
                return@launch
            }
            if (resultBytes.size < 9) {//防止数组下标越界
                runMain { callback.result(0) }
                return@launch
            }
            val status = resultBytes[8]
            if (status == 1.toByte()) {
                runMain { callback.result(1) }
                runIo { getSportRecord(recordCallback) }.await()
            } else {
                runMain { callback.result(0) }
            }
        }
    }

    /**
     *  获取运动记录
     */
    fun getSportRecord(callback: SportRecordCallback) {
        logBx("getSportRecord发送获取运动记录数据请求报文", tag)
        // The callback joins the shared list before the request goes out. In this file, only
        // onStart clears that list.
        Constant.sportRecordCallback.add(callback)
        aLifeScope.launch {
            // The request starts from TimeUtil.thatZeroTimeStamp, applied to the current Unix time
            // in seconds minus TIME_DIFFERENCE, and is sent with a second argument of 180.
            val thatZeroTimeStamp = TimeUtil.thatZeroTimeStamp(
                    System.currentTimeMillis() / 1000 - TIME_DIFFERENCE)
            sportRecordRequest(thatZeroTimeStamp, 180)
        }
    }
}
