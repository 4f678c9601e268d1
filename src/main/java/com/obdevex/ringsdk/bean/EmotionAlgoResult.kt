package com.obdevex.ringsdk.bean

/**
 * ppiArray, pastEmotionLabelToSend, with_fft, with_nc and timestamp have no defaults and must be
 * supplied; timestamp is a String.
 */
data class EmotionAlgoResult(
    /* 当前这五分钟的情绪诊断分类 */
    val emotion_label: String = "",
    /* 去除了心动过速最大值最小值的 40个
    * 整点的情绪数值
    * */
    val ppiArray: String,
    /* 过去情绪诊断 */
    val pastEmotionLabelToSend: String,
    /* 当前五分钟的情绪活跃值 */
    val valence_level: Float = 0F,
    /* 是否经过了 FFT 滤波 */
    val with_fft: Int,
    /* 当前五分钟的压力分类 */
    val stress_label: String = "",
    /* 过去压力诊断 */
    val pastStressLabelToSend: String = "",
    /* 是否 经过了噪声滤波 */
    val with_nc: Int,
    /* 当前五分钟的压力值 */
    val stress_level: Float = 0F,
    /* 时间戳 */
    val timestamp: String
)
