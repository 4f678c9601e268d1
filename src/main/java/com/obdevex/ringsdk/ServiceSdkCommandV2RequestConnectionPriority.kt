/*
 * Suspends the caller until requestConnectionPriorityIo, launched through runIo, has finished.
 */
package com.obdevex.ringsdk

import com.android.ktx.coroutinescope.Ktx.runIo

/**
 * 请求连接优先级
 */
suspend fun requestConnectionPriority() {
    runIo { requestConnectionPriorityIo() }.await()
}
