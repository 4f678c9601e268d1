/*
 * Schedules Runnables on the main thread through one shared Handler. A delay of zero or less posts
 * at once, and removeTask cancels pending runs of that same Runnable instance.
 */
package com.mivarex.gswellness.hardware.composer.utils

import android.os.Handler
import android.os.Looper

object TaskExecutor {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun runOnMain(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    fun postOnMain(delayMillis:Long = 0, runnable: Runnable) {
        if(delayMillis > 0) {
            mainHandler.postDelayed(runnable, delayMillis)
        } else {
            mainHandler.post(runnable)
        }
    }

    fun removeTask(runnable: Runnable) {
        mainHandler.removeCallbacks(runnable)
    }
}
