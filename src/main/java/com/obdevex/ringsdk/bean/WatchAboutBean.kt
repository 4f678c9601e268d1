package com.obdevex.ringsdk.bean

/** 设备“关于”信息 */
data class WatchAboutBean(
    var terminalPlatform: String = "",
    var customerCode: String = "",
    var hwModel: String = "",
    var sfVersion: String = "",
    var resVersion: String = "",
    var batteryModel: String = "",
    var serialNumber: String = "",
    var reserved: String = "",
    var uiSystemVer: String = ""
)
