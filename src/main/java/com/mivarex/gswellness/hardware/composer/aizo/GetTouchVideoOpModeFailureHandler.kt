/*
 * An empty Throwable handler: calling it with any error does nothing.
 */
package com.mivarex.gswellness.hardware.composer.aizo

object GetTouchVideoOpModeFailureHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
    }
}
