/*
 * Suspending wrapper that passes each invocation straight to the helper's startMeasure.
 */
package com.obdevex.ringsdk.bloodglu

internal class BloodGluHelperStartMeasure(
    private val helper: BloodGluHelper,
) {

    suspend operator fun invoke() = helper.startMeasure()

}
