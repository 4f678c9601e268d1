/*
 * Converts a Long, Int or numeric String to Long, and returns 0 for any other type or for text
 * that does not parse.
 */
package com.mivarex.gswellness.hardware.composer.utils

object NumberUtils {
    fun castToLong(value: Any):Long {
        return try {
            when(value) {
                is Long -> {
                    value
                }
                is Int -> {
                    value.toLong()
                }
                is String -> {
                    value.toLong()
                }
                else -> {
                    0
                }
            }
        } catch (e:Exception) {
            // For example, "12a" throws NumberFormatException and ends here with 0.
            e.printStackTrace()
            0
        }
    }
}
