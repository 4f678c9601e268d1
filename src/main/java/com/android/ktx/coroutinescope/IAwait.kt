/*
 * A single suspending await contract used by the delay and fallback helpers.
 */
package com.android.ktx.coroutinescope

interface IAwait<T> {
    suspend fun await(): T
}
