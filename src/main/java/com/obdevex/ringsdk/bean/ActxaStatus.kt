package com.obdevex.ringsdk.bean

/**
 * 数据状态
 */
data class ActxaStatus(

    /**
     * 状态
     */
    val success: Boolean,

    /**
     * 错误码
     */
    val error_code: String,

    /**
     * 错误信息
     */
    val message: String
)
