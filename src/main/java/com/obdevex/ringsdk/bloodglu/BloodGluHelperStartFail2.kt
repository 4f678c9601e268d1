/*
 * Invoking it forwards onStartFail to the helper's callback, and it is skipped silently when the
 * callback is null.
 */
package com.obdevex.ringsdk.bloodglu

internal class BloodGluHelperStartFail2(
    private val helper: BloodGluHelper,
) : () -> Unit {
    override fun invoke() {
        notifyStartFail()
    }

    private fun notifyStartFail() {
        helper.mBloodGLuCallback?.onStartFail()
    }

}
