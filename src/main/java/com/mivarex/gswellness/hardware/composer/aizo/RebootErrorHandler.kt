/*
 * Error handler for reboot that takes a Throwable and does nothing.
 */
package com.mivarex.gswellness.hardware.composer.aizo

internal object RebootErrorHandler : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {

    }
}
