/*
 * Retries an IAwait until stop accepts a result, delaying period milliseconds between tries. Once
 * the counted tries are used up, one last await runs unchecked and its exception propagates.
 */
package com.android.ktx.coroutinescope

import kotlinx.coroutines.delay

internal class TryRepeatAwait<T>(
    private val target: IAwait<T>,
    private val stop: suspend (T?) -> Boolean,
    private val period: Long,
    times: Long
) : IAwait<T> {
    // Long.MAX_VALUE means the attempts are never counted down
    var remaining: Long = if (times != Long.MAX_VALUE) times - 1 else Long.MAX_VALUE

    override suspend fun await(): T {
        while (true) {
            // For example, times = 3 gives two checked tries and then this unchecked third one.
            if (remaining <= 0) {
                return target.await()
            }
            if (remaining != Long.MAX_VALUE) {
                remaining -= 1
            }
            // A failed try yields null, so stop sees null.
            val value = kotlin.runCatching { target.await() }.getOrNull()
            if (stop(value)) {
                return value!!
            }
            delay(period)
        }
    }
}
