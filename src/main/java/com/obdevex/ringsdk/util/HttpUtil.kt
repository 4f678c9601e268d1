/*
 * Sends one HTTPS request as a suspend call and decodes the JSON reply into a BaseResult. Passing
 * no parameter map makes it a GET with no body; otherwise it is a POST whose JSON body is the
 * caller's map plus app and device fields taken from LocalSave and AppSystemUtil. The reply is
 * returned only when its JSON code is 200; any other code or any I/O or parse failure is thrown to
 * the caller, while running past the timeout yields null. postAwaitT1 drops null-valued entries
 * and then delegates to request with String data.
 */
package com.obdevex.ringsdk.util

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.bean.BaseResult
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.logEx
import com.obdevex.ringsdk.ext.toJsonString
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Singleton, so TIMEOUT is shared by every caller.
 */
object HttpUtil {

    /**
     * Milliseconds, 30 000 by default; it is the default overall limit and also the per-socket
     * connect and read limit, so changing it affects later requests.
     */
    var TIMEOUT=30*1000

    /**
     * 发送https请求，返回结果为BaseResult类型，超时返回null
     * @param host 请求地址
     * @param paramsMap 参数列表，为null时使用GET请求
     * @param timeout 整个请求的超时时间（毫秒）
     */
    suspend inline fun<reified  T: Any> request(
        host: String,
        paramsMap: MutableMap<String,Any>? = null,
        timeout: Int =TIMEOUT
    ):BaseResult<T>? {
        // On expiry the inner coroutine is cancelled and null is returned instead of a
        // TimeoutCancellationException.
        return withTimeoutOrNull(timeout.toLong()) {
            // Each path below resumes the continuation exactly once: a result, the server message,
            // or the caught exception.
            suspendCancellableCoroutine<BaseResult<T>> { continuation ->
                var conn: HttpsURLConnection? = null
                try {
                    logBx("请求URL： $host")
                    logBx("请求参数： ${paramsMap.toJsonString()}")
                    var requestUrl = host
                    val url = URL(requestUrl)
                    conn = url.openConnection() as HttpsURLConnection
                    // A val copy is needed because conn is a var and cannot be captured as
                    // non-null by the lambda.
                    val openedConn = conn
                    continuation.invokeOnCancellation { openedConn.disconnect() }
                    // Trust and key handling come from SSLManager's context rather than the
                    // platform default.
                    conn.sslSocketFactory = SSLManager.getSSLContext().getSocketFactory()

                    //设置请求方式（GET/POST）
                    conn.requestMethod = if(paramsMap==null) "GET" else "POST"
                    // These limit each connect or read phase separately, whereas the timeout
                    // argument bounds the whole call.
                    conn.connectTimeout = TIMEOUT
                    conn.readTimeout = TIMEOUT
                    conn.useCaches = false

                    //设置通用的请求属性
                    conn.setRequestProperty("Content-Type" , "application/json")
                    conn.setRequestProperty("charset" , "UTF-8")
                    conn.setRequestProperty("Accept" , "application/json")
                    conn.setRequestProperty("platform" , "Android")

                    //允许向连接写入请求体
                    conn.doOutput = true

                    //建立连接
                    conn.connect()
                    val os: OutputStream
                    // The caller's map is mutated: these keys are added or overwrite same-named
                    // caller entries.
                    if (paramsMap != null) {
                        paramsMap["appversion"] = LocalSave.appVersion
                        paramsMap["appversionCode"] = LocalSave.appVersion
                        paramsMap["appname"] = LocalSave.appName
                        paramsMap["appchannel"] = LocalSave.appName
                        paramsMap["pubchannel"] = "unknow"
                        paramsMap["systype"] = "2"
                        paramsMap["phone_mfr"] = AppSystemUtil.manufacturer
                        paramsMap["osversion"] = AppSystemUtil.androidVersion
                        paramsMap["country"] = AppSystemUtil.country
                        paramsMap["language"] = AppSystemUtil.language
                        paramsMap["region"] = LocalSave.region
                        os = conn.outputStream
                        logBx("请求Body： ${paramsMap.toJsonString()}")
                        //把参数组装成json 格式发送请求
                        val entity=paramsMap.toJsonString()
                        os.write(entity.toByteArray(charset("UTF-8")))
                        os.close()
                    }

                    //获取响应状态
                    logBx("请求结果Code： ${conn.responseCode}")
                    // For HTTP error statuses getInputStream throws an IOException, which lands in
                    // the catch below.
                    BufferedReader(InputStreamReader(conn.inputStream, charset("UTF-8"))).use {
                        val result =it.readText()
                        logBx("请求Response： ${result}")
                        // The anonymous TypeToken keeps the full BaseResult<T> type at runtime,
                        // which works only because T is reified.
                        val type = object : TypeToken<BaseResult<T>>() {}.type
                        val bskModel = Gson().fromJson<BaseResult<T>>(result, type)
                        // This is the application code inside the JSON, not the HTTP status; an
                        // HTTP 200 whose body carries code 500 still throws.
                        if(bskModel.code == 200){
                            // ** 请求成功
                            continuation.resume(bskModel)
                        }else{
                            continuation.resumeWithException(Exception(bskModel.message))
                        }
                    }
                }catch (e: Exception) {
                    logEx("HTTP请求异常： $e")
                    e.printStackTrace()
                    continuation.resumeWithException(e)
                } finally {
                    // Runs after success or failure, closing the socket even when an exception
                    // ended the request.
                    conn?.disconnect()
                }
            }
        }
    }

    /**
     * POST 请求，结果的 data 为字符串；null 值的参数不发送，超时返回 null
     */
    suspend fun postAwaitT1(host: String, paramsMap: Map<String, Any?>): BaseResult<String>? =
        request<String>(host, paramsMap.filterValues { it != null }.mapValues { it.value!! }.toMutableMap())
}
