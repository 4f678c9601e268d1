/*
 * Handler for touch video op mode that takes a Throwable and does nothing.
 */
package com.mivarex.gswellness.hardware.composer.aizo

internal object SetTouchVideoOpModeIgnoreHandler : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {

    }
}
