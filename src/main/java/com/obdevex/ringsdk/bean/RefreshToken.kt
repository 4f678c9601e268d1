/*
 * Wraps a single token string, which may be null.
 */
package com.obdevex.ringsdk.bean

data class RefreshToken(
    val token: String?
)
