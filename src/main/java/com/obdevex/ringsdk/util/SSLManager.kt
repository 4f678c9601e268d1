/*
 * Returns the JVM default SSLContext for HTTPS requests.
 */
package com.obdevex.ringsdk.util

import javax.net.ssl.SSLContext

/** HTTPS 请求使用的 SSLContext：系统信任的证书 */
object SSLManager {
    fun getSSLContext(): SSLContext = SSLContext.getDefault()
}
