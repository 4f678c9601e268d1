package com.obdevex.ringsdk

import com.obdevex.aizo.commend.AizoComHelp
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.callback.VibrateAlarmsCallback
import com.obdevex.ringsdk.vibrate.VibrateManager
import com.jiaqiao.product.util.runIo
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 获取数据
 */
object ServiceSdkCommandV2 {

    fun getSleepData(timeInMills: Long) {
        GlobalScope.launch {
            runIo {
                BtHelper.requestHex(
                    ByteUtil.concatAll(byteArrayOf(), AizoComUtil.getTimeByte(timeInMills))
                )
            }.await()
        }
    }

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
        GlobalScope.launch {
            val result = runIo {
                VibrateManager.getAllAlarm()
            }.await()
            callback.onVibrateAlarms(result)
        }
    }

    //查询各种提醒的开关
    fun getVibrateToggle(type: Int) {
        GlobalScope.launch {
            runIo {
                VibrateManager.query(type)
            }.await()
        }
    }
}
