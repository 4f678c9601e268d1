/*
 * Cancellation callback for touch video op mode that ignores its Throwable.
 */
package com.mivarex.gswellness.hardware.composer.aizo

internal object SetTouchVideoOpModeCancelHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {

    }
}
