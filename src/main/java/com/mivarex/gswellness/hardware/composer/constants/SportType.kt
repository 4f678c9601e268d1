/*
 * Sport type codes: zero is undefined, 1 to 3 are indoor walking, running and cycling, and 4 to 6
 * are the outdoor ones in the same order.
 */
package com.mivarex.gswellness.hardware.composer.constants

object SportType {
    /**
     * 未定义
     */
    const val UNDEFINED = 0

    /**
     * 室内散步
     */
    const val INDOOR_WALKING = 1

    /**
     * 室内跑步
     */
    const val INDOOR_RUNNING = 2

    /**
     * 室内骑行
     */
    const val INDOOR_CYCLING = 3

    /**
     * 户外散步
     */
    const val OUTDOOR_WALKING = 4

    /**
     * 户外跑步
     */
    const val OUTDOOR_RUNNING = 5

    /**
     * 户外骑行
     */
    const val OUTDOOR_CYCLING = 6
}
