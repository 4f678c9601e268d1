/*
 * Helpers for awaiting coroutine results: they run work under its own SupervisorJob, substitute a
 * fallback value or null when awaiting throws, and wrap an IAwait so it waits first.
 */
package com.android.ktx.coroutinescope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * 独立的协程作用域，该协程的父协程作用域的取消、异常，并不会影响该作用域下的协程
 */
suspend inline fun <T> CoroutineScope.newAsync(crossinline action: suspend () -> T) = async(SupervisorJob()) { action() }

/**
 * 等待结果，发生异常时由 action 返回替代值
 */
inline suspend fun <T> Deferred<T>.tryAwaitReturn(action: (Throwable) -> T) = try {
    this.await()
} catch (e: Throwable) {
    action(e)
}

/**
 * 等待结果，发生异常时返回 null（取消照常抛出）
 */
suspend fun <T> IAwait<T>.tryAwait(): T? = try {
    await()
} catch (e: kotlinx.coroutines.CancellationException) {
    // Cancellation is rethrown so the caller stops rather than seeing null.
    throw e
} catch (e: Throwable) {
    null
}

/**
 * 延迟 time 毫秒后再等待 await 的结果
 */
fun <T> startDelay(await: IAwait<T>, time: Long): IAwait<T> = object : IAwait<T> {
    override suspend fun await(): T {
        // The delay runs on each await call, before the wrapped await starts.
        kotlinx.coroutines.delay(time)
        return await.await()
    }
}
