package com.mivarex.gswellness.hardware.composer.model

/**
 * OTA进度情况
 */
data class OtaProgressNotification(val step: Int, val progress: Int)
