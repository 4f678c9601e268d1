/*
 * Single-method listener that receives a HealthScore object from the algorithm package.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.be.algorithm.HealthScore

interface HealthScoreCallback {
    fun healthScore(bean: HealthScore)
}
