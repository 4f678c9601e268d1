/*
 * A callable that passes the stored glucose authority flag to the callback when invoked.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.callback.BCallback

internal class GluAuthorityResultCallback(private val callback: BCallback, private val gluAuthority: Boolean) : () -> Unit {
    override fun invoke() {
        callback.result(gluAuthority)
    }
}
