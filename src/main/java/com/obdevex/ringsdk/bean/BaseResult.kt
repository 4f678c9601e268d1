/*
 * Wraps a nullable payload with a code and a message; only code 200 counts as success, so the
 * default -1 never does.
 */
package com.obdevex.ringsdk.bean

data class BaseResult<T>(
    var data: T?,
    var code: Int = -1,
    var message: String = ""
) {
    val success: Boolean get() = code == 200
}
