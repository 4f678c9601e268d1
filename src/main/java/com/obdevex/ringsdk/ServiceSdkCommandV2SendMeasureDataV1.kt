/*
 * Holds one MeasureResult and, when invoked on a MeasureResultCallback, passes that same result to
 * its measureResult method.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.measure.MeasureResult
import com.obdevex.ringsdk.measure.MeasureResultCallback

/**
 * 发送测量结果
 */
class ServiceSdkCommandV2SendMeasureDataV1(private val bean: MeasureResult) : (MeasureResultCallback) -> Unit{
    override fun invoke(it: MeasureResultCallback) {
        it.measureResult(bean)
    }
}
