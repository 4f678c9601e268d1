/*
 * Cancellation handler passed when the reboot result resumes; it does nothing.
 */
package com.mivarex.gswellness.hardware.composer.aizo

internal object RebootResultHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {

    }
}
