/*
 * Global SDK settings: version constants, file paths set at runtime, a request timeout and
 * Bluetooth dial identifiers.
 */
package com.obdevex.aizo.base

import java.util.UUID

/**
 * Describe: 全局配置
 */
object AizoConfig {

    const val VERSION_NAME = "2.0.2"
    const val VERSION_CODE = 200002

    /**
     * These paths stay empty until assigned, so any earlier reader gets an empty string.
     */
    var appFilePath: String = ""
    var sdFilePath: String = ""
    var sdCacheFilePath: String = ""
    var marketSkinFilePath: String = ""
    var marketSkinDiyFilePath: String = ""

    const val REQUEST_TIME_OUT: Long = 10000

    /**
     * Standard Bluetooth Serial Port Profile UUID.
     */
    val Jl_SPP = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

    val JL_DIAL_ID_AFT = "JL000000"
    val JL_DIAL_BG = "BGP_W"
    val JL_DIAL_FG = "VIE_W"

}
