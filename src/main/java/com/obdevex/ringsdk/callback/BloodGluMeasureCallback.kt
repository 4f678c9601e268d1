/*
 * Receives the stages of a BloodGlu measurement: start result, progress, processing, then a
 * RiskLevel or an exception.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.RiskLevel

interface BloodGluMeasureCallback {
    fun onStartSuccess()

    fun onStartFail()

    fun onMeasureProgress(progress: Int)

    fun onProcessData()

    fun onProcessSuccess(result:RiskLevel)

    fun onProcessFail(reason:Exception)
}
