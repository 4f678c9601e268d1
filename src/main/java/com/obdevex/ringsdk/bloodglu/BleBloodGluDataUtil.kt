/*
 * Decodes incoming packets into a shared, growing list of PPG sample values and replies to the end
 * packet. parseData cuts each packet into fixed-length header fields, picks a data model by the id
 * byte, and appends samples shifted by that model's offset to ppg; reset empties the list between
 * runs. sendEndAck echoes the received time bytes with a trailing 1, then calls onFinished through
 * runMian.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toHex
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.ext.toIntSmall
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.bean.The3rdAuthInfo
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.runMian
import com.obdevex.ringsdk.ext.toByteArray
import com.obdevex.ringsdk.util.The3rdAuthUtil

object BleBloodGluDataUtil {
    var ppg = mutableListOf<Int>()
    /**
     * Replaced on every parseData call that gets past the length checks, so it holds the model of
     * the latest packet.
     */
    var gluModel = The3rdAuthUtil.getGluDataModel(1)
    var onFinished: (() -> Unit)? = null
    fun parseData(byteArray: ByteArray) {
        // The fixed header lengths add up to 16, so shorter packets cannot hold every field.
        if (byteArray.size < 16) {
            logBx("" + byteArray.toHex())
            return
        }
        val cutLength: IntArray = intArrayOf(2, 6, 2, 2, 1, 1, 1, 1, byteArray.size - 16)//各字段长度：时间、每个采样的字节数、模型id，最后为ppg数据
        val cutList = byteArray.split(*cutLength)
        if (cutList.size >= (cutLength.size)) {
            val timeByte = cutList[1]
            val timeL = AizoComUtil.getTimeLong(timeByte)

            val led = cutList[2].toIntBig()
            val adc = cutList[3].toIntBig()
            val genIn = cutList[4].toIntBig()
            val adu = cutList[5].toIntBig()
            val gluId = cutList[6].toIntBig()
            // An id of 0 or above the stored auth list size falls back to model 1.
            val id = if (gluId in 1..LocalSave.gluAuthInfo.size) gluId else 1
            gluModel = The3rdAuthUtil.getGluDataModel(id)

            //ppg数据
            val ppgList = cutList[8]
            // adu is the byte width of one sample; integer division drops trailing bytes, e.g. 10
            // bytes at adu 3 gives 3 samples and ignores 1 byte.
            val size = if (adu > 0) ppgList.size / adu else 0
            for (i in 0 until size) {
                val temp = ByteArray(adu)
                System.arraycopy(ppgList, i * adu, temp, 0, adu)
                val pp = temp.toIntSmall() + gluModel.dataOffset
                ppg.add(pp)
            }

        } else {
            logBx("" + byteArray.toHex())
        }
    }

    fun reset() {
        ppg.clear()
    }

    private fun sendAck(currentPktNum: Int) {
        val byteList = ByteUtil.concatAll(
            byteArrayOf(),
            AizoComUtil.getTimeByte(System.currentTimeMillis()),
            currentPktNum.toByteArray())
        BtHelper.requestHex(byteList,"")
    }

    fun sendEndAck(byteArray: ByteArray) {
        val cutLength: IntArray = intArrayOf(2, 6)
        val cutList = byteArray.split(*cutLength)
        // The reply is sent only when exactly the two fields are produced.
        if (cutList.size == cutLength.size) {
            val timeByte = cutList[1]
            val timeL = AizoComUtil.getTimeLong(timeByte)
            val byteList = ByteUtil.concatAll(byteArrayOf(), timeByte, byteArrayOf(1))
            BtHelper.requestHex(byteList,"")
            runMian {
                onFinished?.invoke()
            }
        } else {
            logBx("血糖end  ack error")
        }
    }
}
