/*
 * Forwards straight to onStartFail on the callback that was fixed when this object was built.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.callback.BloodGluMeasureCallback

internal class BloodGluHelperStartFailLambda(val callback: BloodGluMeasureCallback) : () -> Unit {
    override fun invoke() =
        callback.onStartFail()
}
