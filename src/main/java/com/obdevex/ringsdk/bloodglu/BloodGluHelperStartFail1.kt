/*
 * When invoked, calls onStartFail on the helper's callback, or does nothing if that callback is
 * null.
 */
package com.obdevex.ringsdk.bloodglu

internal class BloodGluHelperStartFail1(
    private val helper: BloodGluHelper,
) : () -> Unit {
    override fun invoke() {
        notifyStartFail()
    }

    private fun notifyStartFail() {
        helper.mBloodGLuCallback?.onStartFail()
    }

}
