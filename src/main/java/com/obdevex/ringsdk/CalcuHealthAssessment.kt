/*
 * Hands the health-score work to runIo and suspends on await until it completes; the score reaches
 * the caller only through the callback, never as a return value.
 */
package com.obdevex.ringsdk

import com.obdevex.be.algorithm.HealthScore
import com.obdevex.ringsdk.bean.HealthRecord
import com.obdevex.ringsdk.bean.SleepRecord
import com.obdevex.ringsdk.bean.SportRecord
import com.obdevex.ringsdk.callback.HealthScoreCallback
import com.android.ktx.coroutinescope.Ktx.runIo

suspend fun calcuHealthAssessment(
    date: Long,
    sleepData: List<SleepRecord>,
    healthData: List<HealthRecord>,
    sportData: List<SportRecord>,
    healthScore: List<HealthScore>,
    callback: HealthScoreCallback
) {
    runIo {
        calcuHealthAssessmentWork(date, sleepData, healthData, sportData, healthScore, callback)
    }.await()
}
