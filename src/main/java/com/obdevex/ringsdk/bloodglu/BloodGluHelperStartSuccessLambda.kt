/*
 * Calls onStartSuccess on the helper's callback, read at invoke time, skipping it when null.
 */
package com.obdevex.ringsdk.bloodglu

internal class BloodGluHelperStartSuccessLambda(val helper: BloodGluHelper) : () -> Unit {
    override fun invoke() =
        helper.mBloodGLuCallback?.onStartSuccess().let { }
}
