package com.mivarex.gswellness.ring.network

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Coroutine dispatchers for IO, UI and unconfined work, shared by the whole application.
 */
open class AppExecutors (
    val ioContext: CoroutineDispatcher = Dispatchers.IO,
    val uiContext: CoroutineDispatcher = Dispatchers.Main,
    val emptyContext: CoroutineDispatcher = Dispatchers.Unconfined
)
