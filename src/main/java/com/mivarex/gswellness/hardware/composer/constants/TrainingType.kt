/*
 * Training type codes 1 to 3: heart rate, blood oxygen and temperature.
 */
package com.mivarex.gswellness.hardware.composer.constants

object TrainingType {
    /**
     * 心率训练
     */
    const val HR = 1

    /**
     * 血氧训练
     */
    const val SPO2 = 2

    /**
     * 温度训练
     */
    const val TEMP = 3
}
