/*
 * Contract for a firmware-upgrade backend. startOta upgrades the device from the file at the given
 * path and reports progress through the listener, and otaRelease frees the backend's resources.
 * The companion holds shared integer error codes for these upgrades.
 */
package com.obdevex.ringsdk.ota

/**
 * @desc  OTA Manager接口
 */
interface IOtaManager {

    companion object {
        val NORMAL_ERROR_CODE = 888
        val CHECK_SUM_SEND_ERROR = 800
        val PKG_ONE_TIME_OUT = 802
        //数据校验错误
        val CHECK_SUM_ERROR = 801
        val PKG_ONE_ERROR = 803
        //升级文件为空
        val OTA_ERROR_FILE_EMPTY: Int = 7
        val OTA_ERROR_SYSTEM_BLE_DISABLE: Int = 8
        val DFU_OTA_ERROR_CONNECT_FAILED: Int = 9//连接失败

        var DFU_OTA_ERROR_STATE_START_FAILED = 10
        var DFU_OTA_ERROR_STATE_CONNECT_FAILED = 11
        var DFU_OTA_ERROR_STATE_DISCONNECTED = 12

        var DFU_OTA_ERROR = 13
    }

    //开始升级
    fun startOta(filePath: String, otaType: Int, listener: OtaListener)

    /**
     * 释放资源
     */
    fun otaRelease();
}
