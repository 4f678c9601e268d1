/*
 * Cancellation handler attached when a failed pairing resumes; it does nothing.
 */
package com.mivarex.gswellness.hardware.composer.aizo

internal object PairingDeviceFailureHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {

    }
}
