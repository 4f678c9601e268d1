/*
 * Passes log calls to android.util.Log only while RingMediator.debuggable is true; otherwise each
 * call is dropped.
 */
package com.mivarex.my_ring.util

import android.util.Log
import com.mivarex.my_ring.RingMediator

object GLog {

    /**
     * The throwable defaults to null, so callers may omit it; it goes to Log with the message.
     */
    fun d(tag: String, msg: String, throwable: Throwable? = null) {
        if (RingMediator.debuggable) Log.d(tag, msg, throwable)
    }

    fun i(tag: String, msg: String, throwable: Throwable? = null) {
        if (RingMediator.debuggable) Log.i(tag, msg, throwable)
    }

    fun w(tag: String, msg: String, throwable: Throwable? = null) {
        if (RingMediator.debuggable) Log.w(tag, msg, throwable)
    }

    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        if (RingMediator.debuggable) Log.e(tag, msg, throwable)
    }
}
