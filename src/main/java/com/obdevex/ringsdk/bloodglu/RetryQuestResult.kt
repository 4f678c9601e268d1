/*
 * Sends one JSON request text to the glucose service over a TCP socket and suspends until a usable
 * reply arrives, returning that reply parsed by Gson into a generic object. Host and port come
 * from BleBloodGluDataUtil.gluModel. Each outgoing message is written as a 4-byte length followed
 * by the text bytes, and replies are read with readUTF in a loop. When the server reports
 * AUTH_0011, a refresh command goes out on the same connection, and the new token is saved to
 * LocalSave.gluToken and written into the request, which is sent again.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.toJsonString
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.lang.reflect.Type
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Holds the request text for one call, so a fresh instance is needed for each request.
 */
class RetryQuestResult(private val request: String) {

    /**
     * Runs on Dispatchers.IO under a 10 000 ms limit for the whole exchange, retries included; if
     * that limit expires, the null from withTimeoutOrNull becomes an IOException.
     */
    suspend operator fun invoke(): Any {
        val server = BleBloodGluDataUtil.gluModel.serviceUrl
        val port = BleBloodGluDataUtil.gluModel.servicePort.toInt()
        var requestText = request
        // Set only after a refresh command has been sent, so a "token" field in any other reply is
        // not taken as a refresh.
        var needResetToken = false
        // Sends the request over a socket; an expired token is refreshed and the request is sent again
        return withContext(Dispatchers.IO) { withTimeoutOrNull(10000L) {
            suspendCancellableCoroutine<Any> { continuation ->
                var socket: Socket? = null
                // Closing the socket on cancellation unblocks a pending connect or read, so the
                // timeout can end the call.
                continuation.invokeOnCancellation { socket?.close() }
                try {
                    socket = Socket()
                    // Connect and each read are separately capped at 10 s, but the outer 10 s
                    // limit still bounds the total.
                    socket.connect(InetSocketAddress(server, port), 10000)
                    socket.soTimeout = 10000
                    socket.keepAlive = true
                    logBx("socket connect success")
                    socket.use { client ->
                        val output = DataOutputStream(client.getOutputStream())
                        val input = DataInputStream(client.getInputStream())
                        output.use { out ->
                            input.use { inp ->
                                out.writeInt(requestText.toByteArray().size)
                                out.write(requestText.toByteArray())
                                out.flush()
                                logBx("向服务器写完了数据")
                                // Loops because one request may need several replies: the
                                // expired-token error, the refresh answer, then the real result.
                                var reading = true
                                while (reading) {
                                    logBx("read data")
                                    val result = inp.readUTF()
                                    logBx("response $result")
                                    // Blank replies are skipped and the loop blocks on the next
                                    // read.
                                    if (result.isEmpty()) {
                                        continue
                                    }
                                    val jsonElement = JsonParser().parse(result)
                                    if (jsonElement.isJsonObject) {
                                        // A missing or non-object "status" becomes null, so the
                                        // reply is treated as having no error.
                                        val statusObject = try {
                                            jsonElement.asJsonObject.getAsJsonObject("status")
                                        } catch (e: Exception) {
                                            null
                                        }
                                        val refreshToken: String? = jsonElement.asJsonObject.get("token")?.asString

                                        logBx("statusObject $statusObject   refreshToken ${if (refreshToken != null) "<present>" else null}")

                                        // Only a status carrying error_code counts as a failure.
                                        if (statusObject?.get("error_code") != null) {
                                            val errorCode = statusObject["error_code"].asString
                                            val errorMsg = statusObject["message"].asString
                                            if (errorCode == "AUTH_0011") {
                                                needResetToken = true
                                                logBx("token过期 ->>>>>>>>>>>")
                                                val data: Map<String, Any?> = mutableMapOf(
                                                    "cmd" to "actxgetRefreshUserToken",
                                                    "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
                                                    "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
                                                    "key" to BleBloodGluDataUtil.gluModel.authKey,
                                                    "secret" to BleBloodGluDataUtil.gluModel.authKeySecret,
                                                    "userID" to LocalSave.gluUserId
                                                )
                                                out.writeInt(data.toJsonString().toByteArray().size)
                                                out.write(data.toJsonString().toByteArray())
                                                out.flush()
                                                continue
                                            } else {
                                                // Any other error code aborts the exchange; the
                                                // catch below turns it into cancellation of the
                                                // call.
                                                throw IllegalArgumentException(errorMsg ?: errorCode)
                                            }
                                        }
                                        if (refreshToken != null && needResetToken) {
                                            logBx(">>>>>>>>>>>refreshToken")
                                            LocalSave.gluToken = refreshToken
                                            needResetToken = false
                                            // Replaces jwtusertoken in the stored request so the
                                            // resend carries the new token. For example,
                                            // {"cmd":"x","jwtusertoken":"old"} becomes
                                            // {"cmd":"x","jwtusertoken":"<new>"}. A non-object
                                            // request is not resent.
                                            val jsonObject = JsonParser().parse(requestText)
                                            if (jsonObject.isJsonObject) {
                                                jsonObject.asJsonObject.remove("jwtusertoken")
                                                jsonObject.asJsonObject.addProperty("jwtusertoken", refreshToken)
                                                requestText = jsonObject.asJsonObject.toJsonString()
                                                logBx("刷新token重新请求")
                                                out.writeInt(requestText.toByteArray().size)
                                                out.write(requestText.toByteArray())
                                                out.flush()
                                            }
                                            // Either way the loop waits for the next reply rather
                                            // than returning the refresh answer.
                                            continue
                                        }
                                    }
                                    // With TypeToken<Any>, Gson maps JSON objects to maps, arrays
                                    // to lists and numbers to Double.
                                    val type: Type = object : TypeToken<Any>() {}.type
                                    continuation.resume(Gson().fromJson<Any>(result, type))
                                    reading = false
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    logBx("socket error $e")
                    // Ends the suspension with the caught exception as the cancellation cause
                    // instead of a value.
                    continuation.cancel(e)
                } finally {
                    logBx("close socket")
                    // Also closes the socket on the error path.
                    socket?.close()
                }
            }
        }
        } ?: throw IOException("Socket request timeout")
    }
}
