/*
 * Computes a health score from the given sleep, health and sport records plus earlier scores, then
 * hands the score to the callback through ServiceSdkCommandV2.runMain.
 */
package com.obdevex.ringsdk

import com.obdevex.be.algorithm.Algorithm
import com.obdevex.be.algorithm.HealthScore
import com.obdevex.ringsdk.bean.HealthRecord
import com.obdevex.ringsdk.bean.SleepRecord
import com.obdevex.ringsdk.bean.SportRecord
import com.obdevex.ringsdk.callback.HealthScoreCallback
import com.obdevex.ringsdk.userinfo.UserManager

internal suspend fun calcuHealthAssessmentWork(
    date: Long,
    sleepData: List<SleepRecord>,
    healthData: List<HealthRecord>,
    sportData: List<SportRecord>,
    healthScore: List<HealthScore>,
    callback: HealthScoreCallback
) {
    //先设置用户信息
    UserManager.userInfoToAlgorithmCore()

    // The user info pushed just above must already be in the algorithm core when this runs.
    val score = Algorithm.calculateHealthScore(
        date,
        sleepData,
        healthData,
        sportData,
        healthScore
    )
    // The callback call is wrapped in a HealthScoreReport so runMain can invoke it later; nothing
    // is returned to the caller.
    ServiceSdkCommandV2.runMain(HealthScoreReport(callback, score))
}
