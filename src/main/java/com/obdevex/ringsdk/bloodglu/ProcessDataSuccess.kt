/*
 * Callback that hands a processed RiskLevel to the helper's glucose callback, if one is set.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.RiskLevel

/**
 * 测量结果处理成功回调
 */
internal class ProcessDataSuccess(
    private val helper: BloodGluHelper, private val measureResult: RiskLevel
) : () -> Unit {

    override fun invoke() {
        helper.mBloodGLuCallback?.onProcessSuccess(measureResult)
    }
}
