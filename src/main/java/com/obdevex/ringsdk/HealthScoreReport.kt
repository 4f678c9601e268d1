/*
 * Packs a score and its callback into a no-argument function, so whoever runs it delivers the
 * score.
 */
package com.obdevex.ringsdk

import com.obdevex.be.algorithm.HealthScore
import com.obdevex.ringsdk.callback.HealthScoreCallback

internal class HealthScoreReport(
    private val callback: HealthScoreCallback,
    private val score: HealthScore
) : () -> Unit {

    override fun invoke() {
        callback.healthScore(score)
    }
}
