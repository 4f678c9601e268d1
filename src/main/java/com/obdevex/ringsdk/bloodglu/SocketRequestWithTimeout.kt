/*
 * Runs socketExchange against gluModel's serviceUrl and servicePort with a 10000 ms limit; either
 * a timeout or a null result is raised as IOException.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.UserUpdate
import java.io.IOException
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun socketRequestWithTimeout(request: String): UserUpdate? {
    return withTimeoutOrNull(10000) {
        socketExchange(
            server = BleBloodGluDataUtil.gluModel.serviceUrl, port = BleBloodGluDataUtil.gluModel.servicePort.toInt(),
            request = request
        )
    } ?: throw IOException("Socket request timeout")
}
