/*
 * Suspending wrapper that passes each invocation straight to the helper's stopMeasure.
 */
package com.obdevex.ringsdk.bloodglu

private class BloodGluHelperStopMeasure(
    private val helper: BloodGluHelper,
) {

    suspend operator fun invoke() = helper.stopMeasure()

}
