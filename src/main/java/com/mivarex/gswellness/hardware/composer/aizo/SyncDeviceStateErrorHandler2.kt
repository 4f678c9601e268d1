package com.mivarex.gswellness.hardware.composer.aizo

// Cancellation handler that ignores the cause.
internal object SyncDeviceStateErrorHandler2 : (Throwable) -> Unit {
    /**
     * Nothing is held for a cancelled waiter, so the resumed value is dropped.
     */
    override fun invoke(cause: Throwable) {
    }
}
