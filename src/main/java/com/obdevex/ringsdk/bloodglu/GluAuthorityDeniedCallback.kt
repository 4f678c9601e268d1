/*
 * A callable that always answers the callback with false, denying glucose authority.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.callback.BCallback

internal class GluAuthorityDeniedCallback(private val callback: BCallback) : () -> Unit {
    override fun invoke() {
        callback.result(false)
    }
}
