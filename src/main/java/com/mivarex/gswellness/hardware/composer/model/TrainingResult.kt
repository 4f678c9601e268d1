package com.mivarex.gswellness.hardware.composer.model

/**
 * Training Result
 */
data class TrainingResult(
    val code: Int = 0,
    val type: Int = -1,
    val value: Double = 0.0
)
