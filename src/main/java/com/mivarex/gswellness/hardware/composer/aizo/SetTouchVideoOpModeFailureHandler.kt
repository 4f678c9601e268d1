/*
 * Cancellation handler attached when op mode resumes with false; it does nothing.
 */
package com.mivarex.gswellness.hardware.composer.aizo

internal object SetTouchVideoOpModeFailureHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {

    }
}
