/*
 * Wraps an error message together with a list of emotion analysis results.
 */
package com.obdevex.ringsdk.bean

data class EmotionBase(
    /* 报错信息 */
    val message: String,
    /* 情绪诊断分析的结果 */
    val data: List<EmotionAlgoResult>,
)
