package com.mivarex.gswellness.hardware.composer.model

/**
 * 触摸活动锁屏状态
 */
class DeviceTouchState(val touchSwitch: Int = 0, val touchMode: Int = 0)
