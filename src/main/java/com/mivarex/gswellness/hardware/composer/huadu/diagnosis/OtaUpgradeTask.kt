/*
 * Downloads a firmware file, then starts a file OTA on the device with it, reporting download
 * progress through HwDispatcher's notification sender. Progress goes out as
 * OtaProgressNotification(1, value): first 0, then each positive download value, with -1 for
 * anything else.
 */
package com.mivarex.gswellness.hardware.composer.huadu.diagnosis

import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.hardware.composer.huadu.RemoteCall
import com.mivarex.gswellness.hardware.composer.model.OtaProgressNotification
import com.mivarex.gswellness.hardware.composer.utils.DownloadUtils
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService

class OtaUpgradeTask(
    private val mService: IRemoteService?,
    private val mRemoteCall: RemoteCall
) {

    fun startUpdate(downloadUrl: String, filePath: String) {
        // 0-100 to represent the progress
        // and -1 to represent the downloading is failed.
        val notification = OtaProgressNotification(1, 0)
        HwDispatcher.instance().notificationSender().otaProgressNotification(notification)

        DownloadUtils.downloadFile(
            downloadUrl,
            filePath,
            callback = {
                if (it > 0) {
                    val notification = OtaProgressNotification(1, it)
                    HwDispatcher.instance().notificationSender()
                        .otaProgressNotification(notification)
                    if (it == 100) {
                        // Resolves to the private one-argument overload, which passes the
                        // downloaded file to the remote OTA call; nothing else here starts the
                        // OTA.
                        startUpdate(filePath)
                    }
                } else {
                    // A download value of 0 or below lands here and is reported as -1, the failure
                    // value.
                    val notification = OtaProgressNotification(1, -1)
                    HwDispatcher.instance().notificationSender()
                        .otaProgressNotification(notification)
                }
            }
        )
    }

    private fun startUpdate(filePath: String) {
        mRemoteCall.callStartFileOta(
            mService,
            filePath
        )
    }
}
