/*
 * Pure conversion functions that map mood analysis output to display scales and levels. None of
 * them keeps any state.
 */
package com.obdevex.ringsdk.emotion

/**
 * 情绪分析结果的换算：压力 0–1 → 1–100，活跃度 -1–1 → -10–10，情绪标签 → 等级，
 * 疲劳度 = 压力高、活跃度低时高（0–100）及其等级（0 低 1 中 2 高）
 */
object MoodAlgorithm {
    /**
     * For example, stress 0.5 times 99 is 49.5, which truncates to 49, and adding 1 gives 50.
     * Stress 1 gives 100.
     */
    fun UpmoodStressMap(stress: Float): Int = (stress.coerceIn(0f, 1f) * 99).toInt() + 1

    fun UpmoodValenceMap(valence: Float): Float = valence.coerceIn(-1f, 1f) * 10

    /**
     * Matching ignores case, and any label not listed maps to 1.
     */
    fun emotionLabel2EmotionLevel(label: String): Int = when (label.lowercase()) {
        "positive", "happy", "calm" -> 2
        "negative", "sad", "angry", "anxious" -> 0
        else -> 1
    }

    /**
     * Valence here is on the -10 to 10 scale. For example, stress 0.6 and valence 2 give (0.6 +
     * 0.4) / 2 × 100 = 50.
     */
    fun calcuFatigue(stress: Float, valence: Float): Float =
        ((stress.coerceIn(0f, 1f) + (10 - valence.coerceIn(-10f, 10f)) / 20) / 2 * 100)

    fun fatigue2FatigueLevel(fatigue: Float): Int = when {
        fatigue < 40 -> 0
        fatigue < 70 -> 1
        else -> 2
    }
}
