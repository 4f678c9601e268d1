/*
 * Cancellation callback for touch state that ignores the Throwable it receives.
 */
package com.mivarex.gswellness.hardware.composer.aizo

internal object SetTouchStateCancelHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {

    }
}
