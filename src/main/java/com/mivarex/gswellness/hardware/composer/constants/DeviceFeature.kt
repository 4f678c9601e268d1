/*
 * Integer identifiers, 1 through 8, for measurements and input methods a device may support, such
 * as heart rate, blood oxygen, HRV, temperature, touch and gestures.
 */
package com.mivarex.gswellness.hardware.composer.constants

object DeviceFeature {
    /**
     * 心率
     */
    const val FEATURE_HR = 1

    /**
     * 血氧
     */
    const val FEATURE_SPO2 = 2

    /**
     * HRV
     */
    const val FEATURE_HRV = 3

    /**
     * 温度
     */
    const val FEATURE_TEMP = 4

    /**
     * BG
     */
    const val FEATURE_BG = 5

    /**
     * BP
     */
    const val FEATURE_BP = 6

    /**
     * 触摸
     */
    const val FEATURE_TOUCH = 7

    /**
     * 手势
     */
    const val FEATURE_GESTURE = 8
}
