package com.obdevex.be.algorithm

//综合健康评分的实体类
data class HealthScore(
    //评分的日期
    var date: Long = 0L,

    //综合总分
    var healthScore: Int = -1,

    //睡眠评分
    var sleepScore: Int = -1,

    //运动评分
    var sportScore: Int = -1,

    //心率、血氧、HRV 等健康数据评分
    var vitalScore: Int = -1
)
