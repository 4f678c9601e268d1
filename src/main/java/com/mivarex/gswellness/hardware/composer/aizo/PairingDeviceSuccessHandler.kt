/*
 * Cancellation handler attached when a successful pairing resumes; it does nothing.
 */
package com.mivarex.gswellness.hardware.composer.aizo

internal object PairingDeviceSuccessHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {

    }
}
