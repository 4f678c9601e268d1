/*
 * Cancellation handler passed when the user-profile result resumes; it does nothing.
 */
package com.mivarex.gswellness.hardware.composer.aizo

internal object SetUserProfileResultHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {

    }
}
