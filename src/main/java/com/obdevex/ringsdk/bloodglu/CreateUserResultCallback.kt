/*
 * A callable that reports user creation as successful only when a token result is present.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.GetActxaJWTToken
import com.obdevex.ringsdk.callback.BCallback

internal class CreateUserResultCallback(private val callback: BCallback, private val result: GetActxaJWTToken?) :
    () -> Unit {
    override fun invoke() {
        callback.result(result != null)
    }
}
