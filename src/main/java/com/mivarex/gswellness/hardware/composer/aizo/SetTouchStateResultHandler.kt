/*
 * Cancellation handler passed when the touch-state result resumes; it does nothing.
 */
package com.mivarex.gswellness.hardware.composer.aizo

internal object SetTouchStateResultHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {

    }
}
