/*
 * Training result codes: zero means completed, and each negative value names a reason the training
 * did not complete.
 */
package com.mivarex.gswellness.hardware.composer.constants

object TrainingCode {
    /**
     * 正在充电
     */
    const val CHARGING = -2

    /**
     * 设备断开
     */
    const val DISCONNECTED = -1

    /**
     * 完成
     */
    const val COMPLETED = 0

    /**
     * 不支持的
     */
    const val UNSUPPORTED = -3

    /**
     * 失败
     */
    const val FAILURE = -4
}
