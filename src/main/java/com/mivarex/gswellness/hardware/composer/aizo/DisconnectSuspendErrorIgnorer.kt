/*
 * Accepts a nullable Throwable and ignores it, doing nothing at all.
 */
package com.mivarex.gswellness.hardware.composer.aizo

object DisconnectSuspendErrorIgnorer : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
    }
}
