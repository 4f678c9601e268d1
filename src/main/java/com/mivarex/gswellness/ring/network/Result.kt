package com.mivarex.gswellness.ring.network

/**
 * A generic class that holds either a value or an error.
 * @param <T>
 */
sealed class Result<out T : Any> {

    class Success<out T : Any>(val data: T) : Result<T>()
    /**
     * Its type argument is Nothing, so an Error can stand for a Result of any T.
     */
    class Error(val exception: Throwable) : Result<Nothing>()
}
