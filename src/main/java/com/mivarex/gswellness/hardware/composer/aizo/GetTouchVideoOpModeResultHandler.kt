/*
 * An empty handler, passed as onCancellation by GetTouchVideoOpModeCallback.
 */
package com.mivarex.gswellness.hardware.composer.aizo

object GetTouchVideoOpModeResultHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
    }
}
