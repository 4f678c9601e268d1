/*
 * Describes one firmware package. Every field has a default, so any value not given is an empty
 * string or 0.
 */
package com.obdevex.ringsdk.bean

data class DeviceOtaPack(
    val packname: String = "",
    val sysplatform: String = "",
    val modelname: String = "",
    val version: String = "",
    val desc_cn: String = "",
    val desc_en: String = "",
    val type: Int = 0,
    val updatemode: Int = 0,
    val downloadurl: String = "",
    val packsize: String = "",
    val publishtime: String = ""
)
