package com.mivarex.gswellness.hardware.composer.utils

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The app-wide scope of the hardware calls: a failure in one block is logged and ends that block
 * only, never the process or the other blocks.
 */
private val appScope = CoroutineScope(SupervisorJob() + CoroutineExceptionHandler { _, e ->
    Log.e("HardwareComposer", "call failed", e)
})

fun launchIO(block: suspend CoroutineScope.() -> Unit): Job = appScope.launch(Dispatchers.IO, block = block)

fun launchMain(block: suspend CoroutineScope.() -> Unit): Job = appScope.launch(Dispatchers.Main, block = block)
