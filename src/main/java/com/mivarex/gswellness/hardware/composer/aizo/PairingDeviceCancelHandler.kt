/*
 * Cancellation callback for pairing that ignores the Throwable it receives.
 */
package com.mivarex.gswellness.hardware.composer.aizo

internal object PairingDeviceCancelHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
    }
}
