/*
 * A callable that reports failed user creation by passing false to the callback.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.callback.BCallback

internal class CreateUserFailed(private val callback: BCallback) : () -> Unit {
    override fun invoke() {
        callback.result(false)
    }
}
