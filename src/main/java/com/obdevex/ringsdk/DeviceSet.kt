/*
 * Sends a device-setting command of the given type while reconnect is paused, and reports false
 * when no reply comes back. Types 1 and 2 also delete the stored device. Type 4 disconnects, waits
 * 25 seconds in total, then connects to currentMac. Any other type reports true.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.ext.logBx
import com.android.ktx.coroutinescope.Ktx.runIo
import com.android.ktx.coroutinescope.tryAwait
import kotlinx.coroutines.delay

suspend fun deviceSet(type: Int, callback: BCallback) {
    BtHelper.pauseReconnect()
    val result = runIo { deviceSetResult(type) }.tryAwait()
    // A null from tryAwait means the command got no usable reply.
    if (result == null) {
        callback.result(false)
        return
    }

    when (type) {
        1, 2 -> {
            DeviceManager.delDevice()
            callback.result(true)
        }
        4 -> {
            BtHelper.disconnect()

            logBx("先等20秒把重启对话框dismiss掉")

            //这里设置为22s
            delay(22000L)
            logBx("再次把重启成功对话框show出来")
            delay(3000L)
            // The connect starts about 25 s after the disconnect, and the callback fires only
            // after connect returns.
            logBx("重启成功后开始连接..")
            //重启的话，直接连接这么玩
            BtHelper.connect(currentMac)
            callback.result(true)
        }
        else -> {
            // result is known to be non-null here, so this always reports true.
            callback.result(result != null)
        }
    }
}
