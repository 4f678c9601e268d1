/*
 * Callback with a single boolean result, which the set commands use to report success.
 */
package com.obdevex.ringsdk.callback

interface BCallback {
    fun result(r: Boolean)
}
