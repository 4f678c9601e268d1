/*
 * Maps a SportRequest's sportType onto a sport mode number: types 2 and 5 give 2, types 3 and 6
 * give 3, and any other type gives 1.
 */
package com.mivarex.gswellness.hardware.composer.huadu.utils

import com.mivarex.gswellness.hardware.composer.model.SportRequest

object HDDeviceUtils {

    /**
     * 运动模式转换适配
     */
    fun sportModeAdapt(request: SportRequest): Int {
        return when (request.sportType) {
            2,
            5 -> {
                2
            }
            3,
            6 -> {
                3
            }
            else -> {
                1
            }
        }
    }



}
