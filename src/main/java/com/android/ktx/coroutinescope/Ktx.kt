/*
 * Wraps a suspend action in an IAwait that runs nothing until awaited; each await call switches to
 * the chosen dispatcher, runs the action again and returns its result. The shortcut methods only
 * fix the dispatcher.
 */
package com.android.ktx.coroutinescope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

object Ktx {
    fun <T> run(
        context: CoroutineContext = Dispatchers.Main,
        action: suspend () -> T
    ): IAwait<T> {
        return object : IAwait<T> {
            override suspend fun await(): T {
                // withContext suspends the caller until the action finishes, and then the caller
                // resumes in its own context.
                return withContext(context) {
                    action.invoke()
                }
            }
        }
    }

    fun <T> runMain(action: suspend () -> T): IAwait<T> {
        return run(Dispatchers.Main, action)
    }

    fun <T> runIo(action: suspend () -> T): IAwait<T> {
        return run(Dispatchers.IO, action)
    }

    fun <T> runDefault(action: suspend () -> T): IAwait<T> {
        return run(Dispatchers.Default, action)
    }


}
