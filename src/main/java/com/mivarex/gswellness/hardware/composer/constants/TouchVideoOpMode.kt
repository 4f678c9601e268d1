/*
 * Wraps a video operation-mode Int, with shared fast, slow and invalid instances.
 */
package com.mivarex.gswellness.hardware.composer.constants

data class TouchVideoOpMode(val opMode: Int) {
    companion object {
        val INVALID = TouchVideoOpMode(0)

        /**
         * 快速操作
         */
        val OP_FAST = TouchVideoOpMode(1)

        /**
         * 慢速操作
         */
        val OP_SLOW = TouchVideoOpMode(2)

        /**
         * Returns OP_FAST for 1, OP_SLOW for 2 and INVALID for any other value, never null.
         */
        fun findByValue(mode: Int): TouchVideoOpMode {
            when (mode) {
                OP_FAST.opMode -> return OP_FAST
                OP_SLOW.opMode -> return OP_SLOW
            }
            return INVALID
        }
    }
}
