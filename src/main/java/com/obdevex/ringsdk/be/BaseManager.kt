/*
 * Base for managers that share one lazily created ALifeScope, run actions inline on the main
 * thread or launch them in that scope, and send an install-check request whose reply byte becomes
 * the result.
 */
package com.obdevex.ringsdk.be

import com.android.ktx.coroutinescope.tryAwait
import com.obdevex.aizo.ble.util.ALifeScope
import com.obdevex.aizo.ble.util.BleUtil
import com.android.ktx.coroutinescope.Ktx
import com.obdevex.aizo.ext.toIntBig

abstract class BaseManager {
    val aLifeScope: ALifeScope by lazy {
        ALifeScope()
    }

    fun close() {
        // Reading the lazy property here creates the scope if it was never used.
        aLifeScope?.close()
    }

    fun runMain(action: () -> Unit) {
        if (BleUtil.isMainThread()) {
            action()
        } else {
            aLifeScope.launch { action() }
        }
    }


    /**
     * 安装环检测
     * @return -2 表示环没连接
     * @return -1 表示获取数据异常
     */
    suspend fun installCheck(): Int {
        if (BtHelper.isConnect().not()) return -2
        // The request runs via Ktx.runIo; a null from tryAwait falls through to -1.
        val result = Ktx.runIo {
            BtHelper.requestHex(
                byteArrayOf(
                    0x20,
                    0x20,
                    0x04,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                ), byteArrayOf(0x40, 0x40).toIntBig()
            )
        }
        return result.tryAwait()?.let {
            // The third reply byte is read as a signed value, so 0x01 gives 1; a reply under three
            // bytes gives -1.
            if (it.size >= 3) {
                it[2].toInt()
            } else {
                -1
            }
        } ?: -1
    }
}
