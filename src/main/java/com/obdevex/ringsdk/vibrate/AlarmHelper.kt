/*
 * Builds and parses the alarm commands for a ring device. setAlarm packs one AlarmModel into a
 * command frame and returns whether the device reported success. getAllAlarm requests the stored
 * alarms and unpacks each fixed 38-byte record into an AlarmModel. Both frames begin with a
 * two-byte command id followed by the current time bytes, and each request runs through Ktx.runIo
 * and is awaited. Repeat days travel as a 7-bit mask, built by getRepeatByArray and decoded by
 * getRepeats.
 */
package com.obdevex.ringsdk.vibrate

import com.android.ktx.coroutinescope.Ktx
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.ext.unicodeEncode
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.bean.AlarmModel
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.ext.toBytesLength
import com.obdevex.ringsdk.ext.unicodeDecode
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.util.TimeUtil
import kotlin.math.pow

/**
 * 闹钟模块
 */
object AlarmHelper {


    /**
     * 设置闹钟
     */
    suspend fun setAlarm(alarm: AlarmModel): Boolean {
        val cmdId = byteArrayOf(0x34, 0x34)
        var unixTime = AizoComUtil.getTimeByte(System.currentTimeMillis())
        val timePair = TimeUtil.getHourAndMin(alarm.time)
        // The field order here matches the record layout that getAllAlarm reads back: id,
        // duration, repeat mask, hour, minute, open flag.
        val dataBag = byteArrayOf(
                alarm.id.toByte(),
                alarm.duration.toByte(),
                getRepeatByArray(alarm.repeats).toByte(),  //按位映射
                timePair.first.toByte(),
                timePair.second.toByte(),
                alarm.isOpen.toByte()
        )
        val nameBytes = alarm.name.unicodeEncode() //32字节长度
        // The name takes the 32-byte field that follows the six single-byte fields.
        val nameBag = nameBytes.toBytesLength(32)
        val opTypeBytes = byteArrayOf(alarm.opType.toByte())
        val allCmd = ByteUtil.concatAll(cmdId, unixTime, dataBag, nameBag, opTypeBytes)

        val receive = Ktx.runIo {
            return@runIo BtHelper.requestHex(allCmd, 0x7474)
        }.await()

        receive?.apply {
            // The reply splits into 2-, 6- and 1-byte parts, and the last part is the result byte.
            // The return inside apply exits setAlarm, so false is returned only for a null reply
            // or a result other than 1.
            val dataItem = this.split(2, 6, 1)
            val opResult = dataItem[2].toIntBig() // 0无。1成功
            return opResult == 1
        }
        return false
    }

    suspend fun getAllAlarm(): MutableList<AlarmModel> {
        val cmdId = byteArrayOf(0x34, 0x35)
        var unixTime = AizoComUtil.getTimeByte(System.currentTimeMillis())

        val allCmd = ByteUtil.concatAll(cmdId, unixTime)

        val reply = Ktx.runIo {
            return@runIo BtHelper.requestHex(allCmd, 0x3436)
        }.await()
        val alarmList = mutableListOf<AlarmModel>()
        // A null reply, or one of 8 bytes or fewer, leaves the list empty.
        reply?.takeIf { it.size > 8 }?.apply {
            // Everything after the 2- and 6-byte header belongs to the alarm records.
            val receivePack = this.split(2, 6, this.size - 8)
            val receiveData = receivePack[2]
            // Integer division drops a partial trailing record. For example, 80 data bytes give 2
            // records, and the last 4 bytes are ignored.
            val dataCount = receiveData.size / 38
            repeat(dataCount) { index ->
                val curData = ByteArray(38)
                System.arraycopy(receiveData, index * 38, curData, 0, 38)
                val dataItem = curData.split(1, 1, 1, 1, 1, 1, 32)
                //闹钟id, 闹钟时长, 闹钟频率,时,分,是否开启,闹钟名字
                val id = dataItem[0].toIntBig()
                val duration = dataItem[1].toIntBig()
                val repeat = getRepeats(dataItem[2].toIntBig())
                // Hours are turned into minutes, so the time becomes minutes since midnight. For
                // example, 7:30 gives 420 + 30 = 450.
                val hour = dataItem[3].toIntBig() * 60
                val min = dataItem[4].toIntBig()
                val isOpen = dataItem[5].toIntBig()
                val name = dataItem[6].unicodeDecode() // 32 长度，unicode
                val alarmModel = AlarmModel(id, duration, repeat, (hour + min).toLong(), isOpen, name)

                logBx("data item $alarmModel")
                alarmList.add(alarmModel)
            }
        }
        return alarmList
    }

    private fun getRepeatByArray(repeats: CharArray): Int {
        var cycleNum = 0
        repeats.forEachIndexed { index, c ->
            if ((c == '\u0001' || c == '1') && index >= 0) {
                // The element at index i sets bit i, e.g. U+0001 at indexes 0 and 2 gives 1 + 4 =
                // 5. Char code 1 and the digit '1' set a bit; any other char leaves it clear.
                cycleNum += 2.toDouble().pow(index).toInt()
            }
        }
        logBx("cycleNum =$cycleNum")
        return cycleNum
    }

    private fun getRepeats(repeat: Int): CharArray {
        if (repeat == 0x00) return charArrayOf('0', '0', '0', '0', '0', '0', '0')
        if (repeat == 0x7F) return charArrayOf('1', '1', '1', '1', '1', '1', '1')
        val repeatRes = charArrayOf('0', '0', '0', '0', '0', '0', '0')
        val repeatArr = Integer.toBinaryString(repeat).toCharArray()
        // The binary string is right-aligned into seven chars and then reversed, so index i holds
        // bit i as in getRepeatByArray. For example, 5 gives "101", then "0000101", then
        // "1010000".
        System.arraycopy(repeatArr, 0, repeatRes, 7 - repeatArr.size, repeatArr.size)
        val repeatReverse = repeatRes.reversed().toCharArray()
        return repeatReverse
    }
}
