/*
 * A callable that fails the measurement when committing the ppg data returned no measurement ID.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.callback.BloodGluMeasureCallback

internal class BloodGluProcessCommitError(private val callback: BloodGluMeasureCallback) : () -> Unit {
    override fun invoke() {
        // The exception message asks the user to check the network first.
        callback.onProcessFail(Exception("Failed to get the measurement ID, ppg data commit error, please check your network first"))
    }
}
