/*
 * Ordered OTA step codes: download the file, enter OTA mode, connect, upgrade, then finish; zero
 * is invalid.
 */
package com.mivarex.gswellness.hardware.composer.constants

object OtaUpgradeStep {
    /**
     * 无效类型
     */
    const val INVALID = 0

    /**
     * 下载更新文件
     */
    const val DOWNLOAD_FILE = 1

    /**
     * 进入OTA 模式
     */
    const val ENTRY_OTA = 2

    /**
     * 连接设备
     */
    const val CONNECT_DEVICE = 3

    /**
     * 步骤OTA
     */
    const val STEP_OTA = 4

    /**
     * 步骤完成
     */
    const val STEP_FINISH = 5
}
