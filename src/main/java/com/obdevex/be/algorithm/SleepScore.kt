package com.obdevex.be.algorithm

//睡眠评分的实体类
data class SleepScore(
    //睡眠评分的日期
    private var date: Long = 0L,

    //睡眠总分
    var sleepScore: Int = -1,

    //睡眠时长分数
    var sleepDurationScore: Int = -1,

    //睡眠效率分数
    var sleepEfficiencyScore: Int = -1,

    //深睡分数
    var deepSleepScore: Int = -1,

    //快速动眼
    var remSleepScore: Int = -1,

    //平稳得分
    var restfulnessScore: Int = -1,

    //入睡延迟得分
    private var sleepLatencyScore: Int = -1,

    //作息时间得分
    private var sleepTimingScore: Int = -1,

    //呼吸分数
    var sleepBreathScore: Int = -1
)
