package com.mivarex.gswellness.hardware.composer.model

/**
 * 运动目标 单位：step
 */
class ExerciseGoal(val step: Int)
