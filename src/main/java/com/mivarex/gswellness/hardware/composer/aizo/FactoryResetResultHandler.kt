/*
 * An empty handler, passed as onCancellation when a factory reset resumes.
 */
package com.mivarex.gswellness.hardware.composer.aizo

object FactoryResetResultHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
    }
}
