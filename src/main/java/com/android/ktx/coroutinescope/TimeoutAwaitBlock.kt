/*
 * Lets an IAwait be called like a function, and invoking it just awaits the wrapped value.
 */
package com.android.ktx.coroutinescope

internal class TimeoutAwaitBlock<T>(private val await: IAwait<T>) {
    suspend operator fun invoke(): T {
        return await.await()
    }
}
