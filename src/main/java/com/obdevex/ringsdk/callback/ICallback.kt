/*
 * Callback with one integer result. The touch video mode calls pass either a result byte or a
 * mode.
 */
package com.obdevex.ringsdk.callback

interface ICallback {
    fun result(r: Int)
}
