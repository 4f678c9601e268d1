/*
 * A factory function that returns a new SportTask on every invoke call.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import com.mivarex.gswellness.hardware.composer.aizo.diagnosis.SportTask

object SportTaskProvider : (() -> SportTask) {
    override fun invoke(): SportTask {
        return SportTask()
    }
}
