/*
 * Error handler for pairing that takes a Throwable and does nothing.
 */
package com.mivarex.gswellness.hardware.composer.aizo

internal object PairingDeviceErrorHandler : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {

    }
}
