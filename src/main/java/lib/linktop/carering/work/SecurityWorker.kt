/*
 * Runs the OEM vendor check with the ring and reads whether that check is switched on.
 * vendorVerifyForDevConnected starts a chain: it fetches the SN through the device worker, asks
 * the ring for a random R1 after 250 ms, decrypts R1 with OemCertify using the SN to get R2, and
 * sends R2 back after another 250 ms. parseData receives each reply and moves the chain on, so
 * snByteArray must be set by nextGetSn before the random reply arrives. The final status is 2 for
 * pass, -1 for an empty SN, -2 if decryption fails, or -3 if R2 is rejected.
 */
package lib.linktop.carering.work

import com.linktop.oem.OemCertify
import lib.linktop.carering.ICareRingManager
import lib.linktop.carering.addZeroForNumString
import lib.linktop.carering.loge
import lib.linktop.carering.logi
import lib.linktop.carering.packData
import lib.linktop.carering.post
import lib.linktop.carering.postDelayed
import lib.linktop.carering.toByteArrayString
import lib.linktop.carering.toSnByteArray

class SecurityWorker(
    manager: ICareRingManager
) : Worker(manager) {

    private var tag = "SecurityWorker"

    /**
     * Eight zero bytes until nextGetSn stores the SN bytes here; they are passed to decrypt
     * together with R1.
     */
    private var snByteArray: ByteArray = ByteArray(8) { 0 }

    override fun parseData(data: ByteArray) {
        val cmd = data[1]
        when (cmd) {
            CMD_GET_DEVICE_INFO_1_RSP -> {
                // 厂商认证开关 0x0D
                val enable = when (data[13]) {
                    0x01.toByte() -> true
                    0x00.toByte() -> false
                    else -> null
                }
                // The second element is the raw byte as text, so a caller still sees the value
                // when it is neither 0x00 nor 0x01 and the Boolean is null.
                val vendorVerifyState = Pair(enable, byteArrayOf(data[13]).toByteArrayString())
                mGetCbVendorVerificationEnable?.let { cb ->
                    post { cb(vendorVerifyState) }
                }
                // Clearing the field after post does not drop the call, because the posted block
                // captured cb rather than the field.
                mGetCbVendorVerificationEnable = null
            }

            CMD_GENERATE_RANDOM_RSP -> {

                val r1 = ByteArray(16)
                // R1 is the 16 bytes that follow the two header bytes, starting at offset 2.
                System.arraycopy(data, 2, r1, 0, 16)
                val r2 = OemCertify.decrypt(manager.bleManager.context, snByteArray, r1)

                if (r2 != null) {
                    // 校验R2的合法性, 第二步上传R2到手环
                    nextCheckR2Pass(r2)
                } else {
                    loge(tag, "nextVendorVerificationForOn LibOemAuth.decrypt fail, result is null")
                    mCbVendorVerify?.let { cb ->
                        post { cb(-2) } // 解密失败
                    }
                    mCbVendorVerify = null
                }
            }

            CMD_CHECK_R2_PASS_RSP -> {
                // Only a first payload byte of exactly 1 counts as a pass; any other value reports
                // -3.
                if (data[2].toInt() == 1) {
                    mCbVendorVerify?.let { cb ->
                        post { cb(2) }
                    }
                } else {
                    mCbVendorVerify?.let { cb ->
                        post { cb(-3) } // 校验失败
                    }
                }
                mCbVendorVerify = null
            }
        }
    }

    fun getOemCertificationEnabled(result: ((Pair<Boolean?, String>) -> Unit)?) {
        mGetCbVendorVerificationEnable = result
        sendCommand(CMD_GET_DEVICE_INFO_1)
    }

    fun vendorVerifyForDevConnected(result: ((Int) -> Unit)?) {
        mCbVendorVerify = result
        // Status 1 is posted at once, before the SN is fetched, to signal that the check has
        // begun.
        result?.let { cb ->
            post { cb(1) }
        }
        nextGetSn()
    }

    /**
     * OEM厂商认证回调
     * */
    private var mGetCbVendorVerificationEnable: ((Pair<Boolean?, String>) -> Unit)? = null
    private var mCbVendorVerify: ((Int) -> Unit)? = null

    // 获取SN
    private fun nextGetSn() {
        logi(tag, "nextGetSn()")
        manager.mDeviceWork.getSN { sn ->
            if (sn.isEmpty()) {
                loge(tag, "nextGetSn() but null")
                mCbVendorVerify?.let { cb ->
                    post { cb(-1) } // SN为空
                }
                mCbVendorVerify = null
            } else {
                snByteArray = sn.addZeroForNumString(16).toSnByteArray()
                // 第一步获取随机数R1, 延时250ms
                nextVendorVerification()
            }
        }
    }

    // 获取授权信息
    private fun nextVendorVerification() {
        logi(tag, "nextVendorVerification()")
        postDelayed({ sendCommand(CMD_GENERATE_RANDOM) }, 250)
    }

    // 校验R2的合法性
    private fun nextCheckR2Pass(r2: ByteArray) {
        logi(tag, "nextCheckR2Pass()")
        postDelayed({ writeData(packData(CMD_CHECK_R2_PASS, r2)) }, 250)
    }

    private companion object {
        const val CMD_GET_DEVICE_INFO_1 = 0x0f.toByte()
        const val CMD_GET_DEVICE_INFO_1_RSP = 0x87.toByte()
        const val CMD_GENERATE_RANDOM = 0x1b.toByte()
        const val CMD_GENERATE_RANDOM_RSP = 0x8d.toByte()
        const val CMD_CHECK_R2_PASS = 0x1c.toByte()
        const val CMD_CHECK_R2_PASS_RSP = 0x8e.toByte()
    }
}
