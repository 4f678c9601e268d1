/*
 * Sends PPI items to a remote emotion-calculation service over HTTPS and returns the parsed
 * results. request builds a JSON body from the first entry of LocalSave.moodAuthInfo and the
 * serialized data, POSTs it, reads the whole response, and parses it with Gson into EmotionBase,
 * whose data field becomes the result.
 */
package com.obdevex.ringsdk.emotion

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.bean.EmotionAlgoResult
import com.obdevex.ringsdk.bean.EmotionBase
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.logEx
import com.obdevex.ringsdk.ext.toJsonString
import com.obdevex.ringsdk.util.SSLManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object EmotionHttp {
    /**
     * The same 15000 ms limit is used as the coroutine deadline and as the connect and read
     * timeouts.
     */
    const val TIME_OUT = 15000L
    /**
     * Returns null if the exchange exceeds TIME_OUT; any exception thrown inside reaches the
     * caller instead.
     */
    suspend fun request(data: List<PpiItemBean>?): List<EmotionAlgoResult>? = withTimeoutOrNull(TIME_OUT) {
        suspendCancellableCoroutine { cont ->
            var conn: HttpsURLConnection? = null
            try {
                val map = mapOf(
                    "api_key" to LocalSave.moodAuthInfo.get(0).authKey,
                    "type" to "jsonFile",
                    "" to data.toJsonString(),
                    "" to "0",
                    "with_nc" to "0",
                    "with_stacking" to "1"
                )

                val url =
                    URL(LocalSave.moodAuthInfo.get(0).serviceUrl + "api/v6/algoppi/emotion-calculation");// 连接的地址
                conn = url.openConnection() as HttpsURLConnection
                conn.sslSocketFactory = SSLManager.getSSLContext().socketFactory
                conn.setRequestMethod("POST"); //使用POST提交

                conn.setConnectTimeout(TIME_OUT.toInt()) //设置超时联系
                conn.setReadTimeout(TIME_OUT.toInt()) //设置超时联系
                conn.setUseCaches(false)
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("charset", "UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.connect();

                // The body must be fully written and closed before responseCode is read, because
                // reading it sends the request.
                val os = conn.getOutputStream()
                ("" + map.toJsonString()).logBx()
                os.write(map.toJsonString().toByteArray(charset("UTF-8"))) //提交的参数，json格式的字符串
                os.close()
                ("" + conn.responseCode).logBx()
                // For error statuses such as 404 or 500 this throws, which routes the failure to
                // the catch block.
                val inputStream = conn.inputStream
                val content = inputStream.bufferedReader().use { it.readText() }
                "请求response $content".logBx()
                val netBean: EmotionBase? = Gson().fromJson(
                    content,
                    object : TypeToken<EmotionBase>() {}.type
                )
                if (netBean != null) {
                    cont.resume(netBean.data)
                }
            } catch (e: Exception) {
                ("" + e).logEx()
                e.printStackTrace()
                // Passes the failure to the caller.
                cont.resumeWithException(e)
            } finally {
                // Runs after both success and failure, so the connection is released either way.
                conn?.disconnect()
            }
        }
    }
}
