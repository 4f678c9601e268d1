/*
 * Sends single commands to the ring through BtHelper and turns each reply into a callback result,
 * or into DeviceManager.watchAbout for the about query. Each command task builds an 81-prefixed
 * command and waits, on an IO coroutine, for the matching 81 reply, then reads its result from the
 * third byte. The about query instead reads '|'-separated UTF-8 text after a two-byte header. The
 * tasks are suspend functions, so callers run them inside a coroutine. setHrInterval launches its
 * own coroutine in DeviceManager's aLifeScope.
 */
package com.obdevex.ringsdk.be

import com.android.ktx.coroutinescope.Ktx
import com.obdevex.aizo.commend.AizoComHelp
import com.obdevex.ringsdk.bean.DeviceSmartTouchMode
import com.obdevex.ringsdk.bean.WatchAboutBean
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.callback.DeviceSmartTouchModeCallback
import com.obdevex.ringsdk.callback.ICallback

/*
 * DeviceManager 的设备指令，沿用 81 17 → 81 27 的应答方式（应答第三字节为结果或取值）：
 * 81 13 → 81 23 开关 模式；81 14 开关 模式 → 81 24 结果；81 15 模式 → 81 25 结果；81 16 → 81 26 模式；
 * 81 19 秒数(2) → 81 29 结果（心率测量间隔）；10 01 01 → 20 01 “关于”信息（'|' 分隔的文本字段）
 */

internal fun macLookup(): String = BtHelper.connectedMac

/**
 * The expected reply prefix is 0x81 followed by reply, for example 0x23 for the 81 13 query.
 * Callers treat a null result as a failure.
 */
private suspend fun request(cmd: ByteArray, reply: Int): ByteArray? =
    Ktx.runIo { BtHelper.requestHex(cmd, byteArrayOf(0x81.toByte(), reply.toByte())) }.await()

internal suspend fun deviceInfoTask() {
    val reply = Ktx.runIo { BtHelper.requestHex(AizoComHelp.getWatchInfo(0x01), byteArrayOf(0x20, 0x01)) }.await()
        ?: return
    // The nine appended blanks keep f[0] through f[8] in range when fewer fields arrive. For
    // example, "a|b" gives a, b and seven empty strings.
    val f = String(reply, 2, reply.size - 2, Charsets.UTF_8).split('|') + List(9) { "" }
    DeviceManager.watchAbout = WatchAboutBean(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8])
}

internal suspend fun smartTouchModeTask(callback: DeviceSmartTouchModeCallback) {
    val reply = request(byteArrayOf(0x81.toByte(), 0x13), 0x23)
    if (reply != null && reply.size >= 4) callback.deviceSmartTouch(DeviceSmartTouchMode(reply[2].toInt(), reply[3].toInt()))
}

internal suspend fun setSmartTouchModeTask(info: DeviceSmartTouchMode, callback: BCallback) {
    val reply = request(byteArrayOf(0x81.toByte(), 0x14, info.touchAppSwitch.toByte(), info.touchMode.toByte()), 0x24)
    callback.result(reply != null && reply.size >= 3 && reply[2].toInt() == 1)
}

internal suspend fun sendTouchVideoOpModeTask(callback: ICallback, videoOpMode: Int) {
    val reply = request(byteArrayOf(0x81.toByte(), 0x15, videoOpMode.toByte()), 0x25)
    // Returns 0 when the reply is missing or shorter than three bytes, and otherwise the device's
    // result byte.
    callback.result(if (reply == null || reply.size < 3) 0 else reply[2].toInt())
}

internal suspend fun touchVideoOpModeTask(callback: ICallback) {
    val reply = request(byteArrayOf(0x81.toByte(), 0x16), 0x26)
    // Returns -1 when no mode could be read, unlike the 0 that the set call returns.
    callback.result(if (reply == null || reply.size < 3) -1 else reply[2].toInt())
}

/** 设置心率自动测量间隔（秒） */
fun DeviceManager.setHrInterval(seconds: Int, callback: BCallback) {
    aLifeScope.launch {
        // The seconds value goes out as two big-endian bytes, so only its low 16 bits are sent.
        // For example, 300 becomes 0x01 0x2C.
        val reply = request(byteArrayOf(0x81.toByte(), 0x19, (seconds shr 8).toByte(), seconds.toByte()), 0x29)
        callback.result(reply != null && reply.size >= 3 && reply[2].toInt() == 1)
    }
}
