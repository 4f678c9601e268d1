/*
 * Sends ring settings commands over Bluetooth and reads their replies, for vibration toggles,
 * health warnings, call events and alarms. Each method builds a command byte array and passes it
 * with an expected reply prefix to BtHelper.requestHex inside Ktx.runIo, then waits for the answer
 * with tryAwait. A null reply becomes false, an empty list or a failure log. Replies that report
 * status are read at byte index 2, and list replies skip a three-byte header before their
 * fixed-size records. Alarm calls pass straight through to AlarmHelper.
 */
package com.obdevex.ringsdk.vibrate

import com.android.ktx.coroutinescope.tryAwait
import com.android.ktx.coroutinescope.Ktx
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.bean.AlarmModel
import com.obdevex.ringsdk.bean.VibrateToggleModel
import com.obdevex.ringsdk.bean.VibrateWainingModel
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.logIx
import com.obdevex.ringsdk.ext.toByteArray

object VibrateManager {

    /**
     * 写入震动开关列表，每项为 类型 + 开关 两个字节
     */
    suspend fun insert(list:MutableList<VibrateToggleModel>):Boolean {
        // Each toggle becomes two bytes, type then status, so two toggles give a 4-byte payload
        // after the header 22, 0x11, 2; toByte keeps only the low 8 bits of each value.
        val newList = arrayListOf<Byte>()
        list.forEach {
            newList.add(it.type.toByte())
            newList.add(it.status.toByte())
        }
        val ins =newList.toByteArray()
        return Ktx.runIo {
            BtHelper.requestHex(
                ByteUtil.concatAll(byteArrayOf(22,0x11,list.size.toByte()),ins),
                byteArrayOf(22,0x21)
            )
        }.tryAwait()?.let {
            // The third byte of the reply carries the result code, and only 1 counts as success.
            it[2] == 0x01.toByte()
        } ?:false
    }

    /**
     * 查询类型的分类列表
     * 结果已经将结构解析好
     */
    suspend fun query(type:Int): MutableList<VibrateToggleModel> {
        val list = arrayListOf<VibrateToggleModel>()
        Ktx.runIo {
            BtHelper.requestHex(byteArrayOf(22,0x12,type.toByte()), byteArrayOf(22,0x22))
        }.tryAwait()?.let {
            if(it.size>3) {
                // Drops the 2-byte reply prefix and one more byte, leaving only item data; for
                // example, a 7-byte reply leaves 4 bytes, which is 2 items.
                val (_, _, result) = it.split(2, 1, it.size - 3)
                //每项两个字节，计算个数
                val count = result.size / 2
                logIx("当前查询类型 $type , 一共多少个 = $count")
                for (index in 0 until count) {
                    val temp = ByteArray(2)
                    System.arraycopy(result, index * 2, temp, 0, 2)
                    logBx(temp[0].toInt(), "----------->类型")
                    logBx(temp[1].toInt(), "----------->开关")
                    list.add(VibrateToggleModel(temp[0].toInt(),temp[1].toInt()))
                }
            }
        }
        return list
    }


    /**
     * 触发来电事件
     */
    suspend fun callEvent(type:Int) {
        // Unlike the other commands, the outcome is only logged and nothing is returned, so
        // callers cannot tell whether the call event reached the ring.
        Ktx.runIo {
            BtHelper.requestHex(byteArrayOf(0x10,0x08,type.toByte()), byteArrayOf(0x11,0x08))
        }.tryAwait()?.let {
            logBx("来电事件发送成功")
        }?: kotlin.run {
            logBx("来电事件发送失败")
        }
    }


    suspend fun warningSet(model: VibrateWainingModel):Boolean {
        val result = Ktx.runIo {
            // The frame is type, high toggle, two high-value bytes, low toggle, two low-value
            // bytes and a closing 0xFF; a toggle other than 1 replaces its value with 0xFF 0xFF.
            BtHelper.requestHex(
                ByteUtil.concatAll(
                    byteArrayOf(0x16,0x13,model.type.toByte()),
                    byteArrayOf(model.tooHighToggle.toByte()),
                    if(model.tooHighToggle == 1)model.tooHighValue.toByteArray() else byteArrayOf(0xff.toByte(),0xff.toByte()),
                    byteArrayOf(model.tooLowToggle.toByte()),
                    if(model.tooLowToggle == 1)model.tooLowValue.toByteArray() else byteArrayOf(0xff.toByte(),0xff.toByte()),
                    byteArrayOf(0xff.toByte())
                ),
                byteArrayOf(0x16,0x23)
            )
        }.tryAwait()
        // Logs null as the code when no reply arrived.
        logBx("当前健康预警类型 =${model.type}  结果code ${result?.get(2)}")
        return result?.let {
            it[2] == 0x01.toByte()
        }?:false
    }


    suspend fun getWaining(type:Int): MutableList<VibrateWainingModel> {
        val list = arrayListOf<VibrateWainingModel>()
        Ktx.runIo {
            BtHelper.requestHex(byteArrayOf(22,0x14,type.toByte()), byteArrayOf(22,0x24))
        }.tryAwait()?.let {
            if(it.size>3) {
                val (_, _, result) = it.split(2, 1, it.size - 3)
                //获取个数
                val count = result.size / 8
                logBx("查询的预警类型 =$type, 结果个数= $count")
                for(index in 0 until count) {
                    val temp = result.copyOfRange(index * 8, index*8 +8)
                    // The sixth field, one byte at the end of each record, is split off but not
                    // used.
                    val (itemType,tooHighToggle,tooHighValue,tooLowToggle,tooLowValue) = temp.split(
                        1,1,2,1,2,1)
                    val thType = itemType.toIntBig()
                    val thTooHighToggle = tooHighToggle.toIntBig()
                    val thTooHighValue = tooHighValue.toIntBig()
                    val thTooLowToggle = tooLowToggle.toIntBig()
                    val thTooLowValue = tooLowValue.toIntBig()
                    logBx("预警数据  类型 =$type 过高开关 =$thTooHighToggle 过高值 =$thTooHighValue 过低开关 =$thTooLowToggle 过低值 =$thTooLowValue")
                    val newModel = VibrateWainingModel(thType,thTooHighToggle,thTooHighValue,thTooLowToggle,thTooLowValue)
                    list.add(newModel)
                }
            }
        }
        return list
    }



    suspend fun getAllAlarm():MutableList<AlarmModel> {
        // Alarm reads and writes use the same Bluetooth calls as AlarmHelper; this object only
        // forwards to it.
        return AlarmHelper.getAllAlarm()
    }

    suspend fun setAlarm(alarm:AlarmModel):Boolean {
        return AlarmHelper.setAlarm(alarm)
    }


}
