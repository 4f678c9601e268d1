/*
 * Receives one measurement result as a MeasureResult.
 */
package com.obdevex.ringsdk.measure

interface MeasureResultCallback {
    fun measureResult(bean: MeasureResult)
}
