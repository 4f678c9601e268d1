/*
 * Asks bloodGluProcess for the glucose risk level, passing this helper's fasting and meal flags,
 * start time and callback.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.RiskLevel

//获取血糖的结果
internal suspend fun BloodGluHelper.measureResult() : RiskLevel?{
    // The callback must already be set, because the !! throws a NullPointerException when it is
    // null.
    return bloodGluProcess(isFasting, within2HrsMeal, startTime, mBloodGLuCallback!!)
}
