package com.mivarex.gswellness.hardware.composer.model

/**
 * 设备动作状态通知
 */
data class DeviceActionNotification(val actionType: Int)
