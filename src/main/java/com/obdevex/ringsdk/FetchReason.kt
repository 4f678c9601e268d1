package com.obdevex.ringsdk

import com.jiaqiao.product.util.runIo

suspend fun fetchReason() {
    // Waits for the request on the IO path. The reply is discarded.
    runIo { fetchReasonCommand() }.await()
}
