package com.mivarex.gswellness.hardware.composer.aizo

// Cancellation handler that ignores the cause.
internal object SyncSportRecordErrorHandler1 : (Throwable) -> Unit {
    /**
     * Nothing is held for a cancelled waiter, so the resumed value is dropped.
     */
    override fun invoke(cause: Throwable) {
    }
}
