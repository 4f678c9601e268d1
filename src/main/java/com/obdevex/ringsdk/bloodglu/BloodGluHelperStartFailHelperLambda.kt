/*
 * Calls onStartFail on the helper's callback, read at invoke time, skipping it when null.
 */
package com.obdevex.ringsdk.bloodglu

internal class BloodGluHelperStartFailHelperLambda(val helper: BloodGluHelper) : () -> Unit {
    override fun invoke() =
        helper.mBloodGLuCallback?.onStartFail().let { }
}
