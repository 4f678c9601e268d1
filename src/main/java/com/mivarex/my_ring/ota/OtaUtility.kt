/*
 * Decides whether a firmware upgrade applies, then downloads the image and checks it, returning a
 * status code plus, on success, the version, expected MD5, size and bytes. The codes are 200 for
 * verified, 201 for nothing to do, 202 for an MD5 or size mismatch, and 203 for any exception
 * while downloading or checking.
 */
package com.mivarex.my_ring.ota

import com.mivarex.my_ring.util.Quadruple
import com.mivarex.my_ring.util.loge
import com.mivarex.my_ring.util.logi
import com.mivarex.my_ring.util.md5Checker

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OTA upgrade API
 * */
object OtaUtility {
    //ota upgrade param
    var otaParam: UpgradeParam? = null

    /**
     * query whether need upgrade or not.
     * @param localVer current device firmware version
     * @param upgradeResult upgrade info
     * */
    fun queryFirmwareUpgrade(
        localVer: String,
        upgradeResult: FirmwareUpgradeResult
    ): Pair<Int, Quadruple<String, String, Int, ByteArray>?> {
        val version = upgradeResult.version
        // Returns 201 without touching the network when hasUpgrade is false or the server version
        // equals localVer, for example both "1.0.3".
        return if (upgradeResult.hasUpgrade() && version != localVer) {
            try {
                val desc = upgradeResult.updateContent
                val url = upgradeResult.downloadURL
                val md5 = upgradeResult.sign
                val size = upgradeResult.size
                logi("queryFirmwareUpgrade prepare download file, url: $url, desc: $desc, size: $size, md5: $md5")
                val request: Request = Request.Builder().url(url).build()
                // The call is synchronous, so it blocks the calling thread until the whole body is
                // read.
                val response = OkHttpClient.Builder().build().newCall(request).execute()
                // A null body becomes an empty array, whose size 0 cannot match the positive size
                // that hasUpgrade required, so it ends as 202.
                val byteData = response.body?.bytes() ?: byteArrayOf()
                val fileSize = byteData.size
                logi("queryFirmwareUpgrade download file, fileSize: $fileSize")
                val localMd5 = md5Checker(byteData, fileSize)
                if (md5.equals(localMd5, true) && size == fileSize) {
                    logi("queryFirmwareUpgrade file md5 & size check success")
                    200 to Quadruple(version, md5, size, byteData)
                } else {
                    loge("queryFirmwareUpgrade file md5 & size check fail, md5-> service:$md5, local:$localMd5, size-> service:$size, local:$fileSize")
                    202 to null
                }
            } catch (e: Exception) {
                loge("queryFirmwareUpgrade failed", e)
                203 to null
            }
        } else 201 to null
    }
}
