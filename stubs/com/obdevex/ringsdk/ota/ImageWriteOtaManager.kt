// Stand-in for the vendor DFU libraries (Realtek, AB) behind RealTelOtaManager and ABOtaManager,
// which cannot be had: the firmware image goes to the ring over the SDK's own write path instead,
// in 128-byte packets F0 01 index(2) data, each answered F0 11 index(2) result (1 = taken). Like a
// DFU library, it calls its listener on the main thread.
package com.obdevex.ringsdk.ota

import com.obdevex.ringsdk.be.BtHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

open class ImageWriteOtaManager : IOtaManager {
    private var job: Job? = null

    override fun startOta(filePath: String, otaType: Int, listener: OtaListener) {
        val image = File(filePath).takeIf { it.isFile }?.readBytes()
        if (image == null || image.isEmpty()) {
            job = GlobalScope.launch(Dispatchers.Main) { listener.onError(IOtaManager.OTA_ERROR_FILE_EMPTY) }
            return
        }
        job = GlobalScope.launch(Dispatchers.Main) {
            listener.otaStart()
            val packets = image.toList().chunked(128)
            packets.forEachIndexed { i, data ->
                val head = byteArrayOf(0xF0.toByte(), 0x01, (i shr 8).toByte(), i.toByte())
                val reply = withContext(Dispatchers.IO) {
                    BtHelper.requestHex(head + data.toByteArray(), byteArrayOf(0xF0.toByte(), 0x11))
                }
                if (reply == null || reply.size < 5 || reply[4].toInt() != 1) {
                    listener.onError(if (reply == null) IOtaManager.PKG_ONE_TIME_OUT else IOtaManager.PKG_ONE_ERROR)
                    return@launch
                }
                listener.onProgress((i + 1) * 100 / packets.size, "")
            }
            listener.otaSuccess()
        }
    }

    override fun otaRelease() {
        job?.cancel()
        job = null
    }
}
