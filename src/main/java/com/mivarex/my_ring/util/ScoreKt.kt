/*
 * Turns sleep and recovery measurements into Score values and labels a total for display. Each
 * metric function reduces its inputs to a coefficient, either a goal ratio clamped by calPercent
 * or a banded difference. It multiplies that coefficient by 25 or by a weight from benchmarkScore,
 * then rounds with ties going to even. compositeScore adds four score values and caps the total at
 * 100. compositeScoreText draws that total as a bold number followed by a smaller word picked by
 * scoreDescription.
 */
package com.mivarex.my_ring.util

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import com.mivarex.my_ring.R
import kotlin.math.abs
import kotlin.math.round

/**
 * hr_dip得分基准值
 */
private const val BENCHMARK_HR_DIP = 3

/**
 * deepSleep得分基准值
 */
private const val BENCHMARK_DEEP_SLEEP = 4

/**
 * qualitySleep得分基准值
 */
private const val BENCHMARK_QUALITY_SLEEP = 2

/**
 * sleepDuration得分基准值
 */
private const val BENCHMARK_SLEEP_DURATION = 1

/**
 * 默认得分基准值
 */
private const val BENCHMARK_SCORE = 25.0


/**
 * Divides actual by goal and clamps the result to 0..1, so goal 480 with actual 360 gives 0.75 and
 * actual 600 gives 1.0. A zero goal with a positive actual gives Infinity and so 1.0, while 0 over
 * 0 gives NaN, which passes through because every comparison with NaN is false.
 */
fun calPercent(goal: Number, actual: Number): Double {
    actual.toDouble().div(goal.toDouble()).apply {
        return if (this > 1) {
            1.0
        } else if (this < 0) {
            0.0
        } else {
            this
        }
    }
}

fun hrvScore(
    todaySleepHrv: Double,
    hrvOverTwoWeek: Double
): Score {
    // The difference from the two-week baseline picks a band; today 40 against a baseline of 60
    // gives -20, coefficient 0.25 and score round(6.25) = 6.
    todaySleepHrv.minus(hrvOverTwoWeek).apply {
        val coe = if (this >= 5) {
            1.0
        } else if (this >= -5) {
            0.75
        } else if (this >= -15) {
            0.5
        } else if (this >= -25) {
            0.25
        } else {
            0.0
        }
        return Score(coe, round(coe.times(25.0)))
    }
}

/**
 * 温差波动得分
 *
 */
fun Double.temperatureFluctuationScore(): Score {
    // Only the size of the fluctuation counts; 1.2 either way gives 0.5, and 0.5 times 25 is 12.5,
    // which round takes to the even 12.
    abs(this).apply {
        val fluCoe = if (this <= 1) {
            1.0
        } else if (this <= 1.5) {
            0.5
        } else {
            0.0
        }
        return Score(fluCoe, round(fluCoe.times(25.0)))
    }
}

/**
 * 血氧状态
 *
 */
fun Double.toSpo2Status(): Score {
    return Score(0.0, this)
}

/**
 * 呼吸频率状态
 *
 */
fun Double.toBrStatus(): Score {
    return Score(0.0, this)
}

/**
 * sleepDuration得分
 */
fun sleepScore(
    goal: Long,
    actual: Long,
    forSleep: Boolean,
    hasDip: Boolean
): Score {
    return if (forSleep) {
        // The sleep-mode weight is 20 with or without a dip; goal 480 and actual 432 give 0.9 and
        // score 18.
        calPercent(goal, actual).let { Score(it, round(it.times(benchmarkScore(1, hasDip)))) }
    } else {
        calPercent(goal, actual).let { Score(it, round(it.times(25.0))) }
    }
}

fun qualitySleepScore(
    qualityGoal: Long,
    quality: Long,
    hasDip: Boolean
): Score {
    calPercent(qualityGoal, quality).let {
        return Score(it, round(it.times(benchmarkScore(BENCHMARK_QUALITY_SLEEP, hasDip))))
    }
}

fun hrDipScore(
    level: Int,
    hrDip: Double,
    forSleep: Boolean,
    hasDip: Boolean
): Score {
    val benchmark = if (forSleep) {
        // Without a dip the type 3 weight is 0, so in sleep mode every branch below then scores 0.
        benchmarkScore(3, hasDip)
    } else {
        25.0
    }
    // The window for level n starts at 0.05 times (n - 1); at level 2, minRange is 0.05, maxRange
    // 0.099 and range 0.1, so hrDip 0.06 outside sleep scores round(25 times 0.06 / 0.099) = 15.
    val minRange = 0.05 * (level - 1)
    val maxRange = minRange.plus(0.049)
    val range = minRange.plus(0.05)
    // The percent field carries the raw hrDip rather than a ratio, and a value of exactly 0 earns
    // the full weight.
    return if (hrDip == 0.0) {
        Score(hrDip, benchmark)
    } else if (level == 1 || level == 2 || level == 3) {
        if (hrDip >= range) {
            Score(hrDip, benchmark)
        } else if (hrDip >= 0.01) {
            val coefficient = if (hrDip >= maxRange) {
                1.0
            } else {
                hrDip.div(maxRange)
            }
            val score = round(benchmark.times(coefficient))
            Score(hrDip, score)
        } else {
            Score(hrDip, 0.0)
        }
    } else {
        if (hrDip < 0) {
            Score(hrDip, 0.0)
        } else {
            Score(hrDip, benchmark)
        }
    }
}

fun deepSleepScore(
    deepGoal: Long,
    deep: Long,
    hasDip: Boolean
): Score {
    calPercent(deepGoal, deep).let {
        return Score(it, round(it.times(benchmarkScore(BENCHMARK_DEEP_SLEEP, hasDip))))
    }
}

fun compositeScore(
    score1: Double,
    score2: Double,
    score3: Double,
    score4: Double
): Score {
    val scoreNew = round(
        score1
            .plus(score2)
            .plus(score3)
            .plus(score4)
    )
    // Only the top is capped: a sum of 103.4 rounds to 103 and becomes 100, while a negative sum
    // passes through unchanged.
    val score = if (scoreNew > 100) 100.0 else scoreNew
    return Score(0.0, score)
}

fun Context.compositeScoreText(
    score: Double,
    textSize: Float
): SpannableString {
    val descriptionRes = score.scoreDescription()
    val description = getString(descriptionRes)
    val compositeScoreText = score.toInt().toString() + " " + description
    val index = compositeScoreText.indexOf(description)
    val content = SpannableString(compositeScoreText)
    // Stepping back one character pulls the separating space into the small span; with textSize 60
    // the word is drawn at 18 px and the digits stay bold.
    val descriptionStart = index - 1
    content.setSpan(
        AbsoluteSizeSpan((textSize * 0.3f).toInt(), false), descriptionStart,
        compositeScoreText.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
    )
    content.setSpan(
        StyleSpan(Typeface.BOLD), 0, descriptionStart,
        Spanned.SPAN_INCLUSIVE_INCLUSIVE
    )
    return content
}

fun Double.scoreDescription() = if (this >= 85.0) {
    R.string.good
} else if (this >= 70.0) {
    R.string.fair
} else {
    R.string.poor
}

/**
 * Gets the benchmark score.
 *
 * @param type   1.sleep duration. 2.quality sleep. 3.hr_dip. 4.deep sleep
 * @param hasDip
 */
fun benchmarkScore(type: Int, hasDip: Boolean): Double {
    // The weights for types 1 to 4 add up to 100 in both branches: 20, 30, 20, 30 with a dip and
    // 20, 40, 0, 40 without.
    val score = if (hasDip) {
        when (type) {
            1 -> 20.0
            3 -> 20.0
            2, 4 -> 30.0
            else -> 0.0
        }
    } else {
        when (type) {
            1 -> 20.0
            2 -> 40.0
            4 -> 40.0
            else -> 0.0
        }
    }
    return score
}
