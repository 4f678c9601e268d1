/*
 * Waits one second in the calling coroutine, then has the helper process its data; invoke needs a
 * CoroutineScope receiver.
 */
package com.obdevex.ringsdk.bloodglu

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class BloodGluHelperStartDelay(
    private val helper: BloodGluHelper,
) {

    suspend operator fun CoroutineScope.invoke() {
        delay(1000)
        helper.processData()
    }

}
