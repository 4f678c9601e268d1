/*
 * Wraps a status, an optional measurement ID and an optional typed payload.
 */
package com.obdevex.ringsdk.bean

data class ActxaBaseBean<out T>(
    /**
     * 状态
     */
    val status: ActxaStatus,

    /**
     * 测量结果id
     */
    val measurementID: String?,

    /**
     * 数据
     */
    val data: T?
)
