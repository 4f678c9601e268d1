/*
 * Stores the age, height and weight passed to userInfoToAlgorithmCore. calculateHealthScore
 * derives one day's HealthScore from the given record lists using integer arithmetic.
 */
package com.obdevex.be.algorithm

import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.bean.HealthRecord
import com.obdevex.ringsdk.bean.SleepRecord
import com.obdevex.ringsdk.bean.SportRecord

/**
 * 算法核心：保存评分所需的用户资料，计算一天的综合健康评分。各项满分 100，无数据的项为 -1：
 * 睡眠按睡着的分钟数（8 小时满分），运动按步数（8000 步满分），体征按心率在 50–100 之间的读数占比；
 * 综合分为有数据各项的平均。
 */
object Algorithm {
    private const val SLEEP_FULL_MINUTES = 480
    private const val STEP_FULL = 8000

    //计算综合健康评分
    fun calculateHealthScore(
        date: Long,
        sleepData: List<SleepRecord>,
        healthData: List<HealthRecord>,
        sportData: List<SportRecord>,
        history: List<HealthScore>
    ): HealthScore {
        // Each record's minutes are truncated before summing, so a 90-second segment adds 1.
        val asleep = sleepData.filter { it.state != Constant.AWAKE && it.state != Constant.NOTWEAR }
            .sumOf { (it.endTime - it.startTime) / 60_000 }
        // Records that are all awake or not worn score 0, not -1. For example, 360 asleep minutes
        // give 360*100/480 = 75.
        val sleep = if (sleepData.isEmpty()) -1 else (asleep * 100 / SLEEP_FULL_MINUTES).toInt().coerceAtMost(100)
        // For example, 6000 steps give 75, while 12000 steps compute 150 and are capped at 100.
        val sport = if (sportData.isEmpty()) -1 else (sportData.sumOf { it.steps } * 100 / STEP_FULL).coerceAtMost(100)
        val hr = healthData.map { it.hr }.filter { it != Constant.INVALID_HR }
        // Readings equal to INVALID_HR are dropped first. For example, 8 of 10 remaining readings
        // within 50..100 give 80.
        val vital = if (hr.isEmpty()) -1 else hr.count { it in 50..100 } * 100 / hr.size
        val parts = listOf(sleep, sport, vital).filter { it >= 0 }
        // The integer average drops the fraction: 75, 75 and 80 give 230/3 = 76. Parts scored -1
        // are left out of both sum and count.
        return HealthScore(date, if (parts.isEmpty()) -1 else parts.sum() / parts.size, sleep, sport, vital)
    }

    var age: Int = 0
        private set
    var height: Int = 0
        private set
    var weight: Float = 0f
        private set

    //同步用户信息到核心库
    fun userInfoToAlgorithmCore(age: Int, height: Int, weight: Float) {
        this.age = age
        this.height = height
        this.weight = weight
    }
}
