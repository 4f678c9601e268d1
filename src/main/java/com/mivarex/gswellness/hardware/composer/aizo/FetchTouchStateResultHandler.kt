/*
 * An empty handler, passed as onCancellation by FetchTouchStateCallback.
 */
package com.mivarex.gswellness.hardware.composer.aizo

object FetchTouchStateResultHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
    }
}
