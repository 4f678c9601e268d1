/*
 * Codes for what an OTA upgrade targets: firmware, watch dial or wallpaper, with zero invalid.
 */
package com.mivarex.gswellness.hardware.composer.constants

object OtaUpgradeMode {
    /**
     * 无效
     */
    const val INVALID = 0

    /**
     * 升级固件
     */
    const val FIRMWARE = 1

    /**
     * 升级表盘
     */
    const val WATCH_DIAL = 2

    /**
     * 升级壁纸
     */
    const val WALLPAPER = 3
}
