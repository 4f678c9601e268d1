/*
 * Progress values on a 0 to 100 scale: waiting evaluates to 50, and -1 marks an error.
 */
package com.mivarex.gswellness.hardware.composer.constants

object OtaUpgradeProgress {
    /**
     * 进度 错误
     */
    const val PROGRESS_ERR = -1

    /**
     * 开始
     */
    const val PROGRESS_START = 0

    /**
     * 等待
     */
    const val PROGRESS_WAIT = 100 / 2

    /**
     * 结束
     */
    const val PROGRESS_END = 100
}
