/*
 * Cancellation handler for the heart-rate interval resume; it ignores its Throwable.
 */
package com.mivarex.gswellness.hardware.composer.aizo

internal object SetHrMeasureTimeResultHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {

    }
}
