/*
 * Sends one JSON request to the glucose service over a raw TCP socket and turns the reply into an
 * UploadPPG. The request goes out as a 4-byte length followed by UTF-8 bytes, and replies are read
 * back with readUTF in a loop. If the server answers with error code AUTH_0011, a token-refresh
 * command is sent on the same connection. The returned token is stored in LocalSave, and the
 * original request is resent with that token. The first reply that is neither an error nor the
 * refresh token resumes the coroutine with the parsed bean.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.bean.UploadPPG
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.toJsonString
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The server address and port come from BleBloodGluDataUtil.gluModel. servicePort must parse as an
 * Int, or toInt throws before any socket is opened.
 */
suspend fun sendRequestWithRetry(request: String): UploadPPG {
    val server = BleBloodGluDataUtil.gluModel.serviceUrl
    val port = BleBloodGluDataUtil.gluModel.servicePort.toInt()
    var requestJsonString = request
    // Set after an AUTH_0011 reply, so that the next reply carrying a token is taken as the
    // refresh result rather than as the final data.
    var refreshTokenFlag = false
    // If the block takes longer than 10000 ms, withTimeoutOrNull yields null, and the elvis
    // operator at the end turns that into IOException("Socket request timeout").
    return withTimeoutOrNull(10000){
        suspendCancellableCoroutine<UploadPPG> { continuation ->
            var socket: Socket? = null
            try {
                socket = Socket()
                // Closing the socket on cancellation makes a read that is blocked inside the block
                // throw, so the coroutine can finish.
                continuation.invokeOnCancellation { socket?.close() }
                socket.connect(InetSocketAddress(server, port), 10000)
                // Each read that waits 10000 ms without data throws SocketTimeoutException. The
                // catch below turns that into cancelling the continuation.
                socket.soTimeout = 10000
                socket.keepAlive = true
                logBx("socket connect success")
                socket.use { client ->
                    val outputStream = DataOutputStream(client.getOutputStream())
                    val inputStream = DataInputStream(client.getInputStream())

                    outputStream.use {
                        inputStream.use {

                            //请求数据
                            outputStream.writeInt(requestJsonString.toByteArray(Charsets.UTF_8).size)
                            outputStream.write(requestJsonString.toByteArray(Charsets.UTF_8))
                            outputStream.flush()
                            logBx("向服务器写完了数据")

                            while (true) {
                                //读取数据
                                logBx("read data")
                                // readUTF expects a 2-byte unsigned length and then modified
                                // UTF-8. A closed stream throws EOFException, which ends in the
                                // catch below.
                                val response = inputStream.readUTF()

                                logBx("response $response")

                                // An empty frame is skipped, and the loop waits for the next one.
                                if (response.isEmpty()) {
                                    continue
                                }
                                val responseJson = JsonParser().parse(response)

                                //解析响应数据
                                if (responseJson.isJsonObject) {
                                    var statusObject: JsonObject? = null
                                    // getAsJsonObject throws when "status" is not an object. The
                                    // exception is swallowed, so such a reply is handled as if it
                                    // had no status.
                                    try {
                                        statusObject = responseJson.asJsonObject.getAsJsonObject("status")
                                    } catch (e: Exception) {
                                    }
                                    val token = responseJson.asJsonObject.get("token")?.asString

                                    logBx("statusObject $statusObject")
                                    if (statusObject!=null && statusObject["error_code"] != null) {
                                        val error_code = statusObject["error_code"].asString
                                        val message = statusObject["message"].asString

                                        // Only this code starts a refresh. Any other error_code is
                                        // thrown, which cancels the request.
                                        if (error_code == "AUTH_0011") { // token过期
                                            refreshTokenFlag = true
                                            logBx("token过期 ->>>>>>>>>>>")

                                            // The refresh command carries the app credentials from
                                            // gluModel and the stored user id, framed like the
                                            // request.
                                            val cache = mutableMapOf(
                                                "cmd" to "actxgetRefreshUserToken",
                                                "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
                                                "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
                                                "key" to BleBloodGluDataUtil.gluModel.authKey,
                                                "secret" to BleBloodGluDataUtil.gluModel.authKeySecret,
                                                "userID" to (LocalSave.gluUserId)
                                            )

                                            outputStream.writeInt(cache.toJsonString().toByteArray(Charsets.UTF_8).size)
                                            outputStream.write(cache.toJsonString().toByteArray(Charsets.UTF_8))
                                            outputStream.flush()
                                        } else {
                                            throw IllegalArgumentException(message ?: error_code)
                                        }
                                    } else {
                                        // A token without a pending refresh is not special-cased.
                                        // That reply falls through and is parsed as the final
                                        // result.
                                        if (token != null && refreshTokenFlag) {
                                            logBx(">>>>>>>>>>>refreshToken")
                                            LocalSave.gluToken = token
                                            refreshTokenFlag = false
                                            //使用刷新的token
                                            val json = JsonParser().parse(requestJsonString)
                                            // If the request is not a JSON object, nothing is
                                            // resent and the loop simply reads again.
                                            if (json.isJsonObject) {
                                                json.asJsonObject.remove("jwtusertoken")
                                                json.asJsonObject.addProperty("jwtusertoken", token)
                                                // Keeping the rewritten request means a later
                                                // AUTH_0011 cycle resends with the newest token.
                                                requestJsonString = json.asJsonObject.toJsonString()
                                                logBx("刷新token重新请求")
                                                outputStream.writeInt(requestJsonString.toByteArray(Charsets.UTF_8).size)
                                                outputStream.write(requestJsonString.toByteArray(Charsets.UTF_8))
                                                outputStream.flush()
                                            }
                                        } else {
                                            // 解析json到数据Bean
                                            continuation.resume(Gson().fromJson(response, object : TypeToken<UploadPPG>() {}.type))
                                            // Leaving the loop lets the use blocks close both
                                            // streams and the socket.
                                            break
                                        }
                                    }
                                } else {
                                    // 解析json到数据Bean
                                    continuation.resume(Gson().fromJson(response, object : TypeToken<UploadPPG>() {}.type))
                                    break
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                logBx("socket error $e")
                // Connection, I/O, parse and server errors all end here and cancel the
                // continuation with that exception.
                continuation.cancel(e)
            } finally {
                // Runs on both success and failure. The socket may already be closed by use or by
                // cancellation.
                logBx("close socket")
                // 关闭Socket连接
                socket?.close()
            }
        }
    }?:throw IOException("Socket request timeout")
}
