/*
 * Sends one JSON request over a TCP socket to the configured host and port, and decodes the reply
 * into GetActxaJWTToken. Requests go out as a 4-byte length followed by UTF-8 bytes, and replies
 * are read with readUTF, so the two directions use different framing. If the server answers with
 * error code AUTH_0011, the same connection sends a refresh command, saves the returned token,
 * writes it into the original request's jwtusertoken field and sends the request again. The whole
 * exchange runs on the IO dispatcher under a 10-second limit, and a timeout reaches the caller as
 * IOException.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.bean.GetActxaJWTToken
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.toJsonString
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The annotation lets Java callers see the exceptions this function passes on, such as socket
 * errors, server error codes and the timeout IOException.
 */
@Throws(Exception::class)
suspend fun socketRequest(request: String): GetActxaJWTToken {
    val server = BleBloodGluDataUtil.gluModel.serviceUrl
    // The port is stored as a string, so a non-numeric value throws NumberFormatException here,
    // before the timeout starts.
    val port = BleBloodGluDataUtil.gluModel.servicePort.toInt()
    // The socket is nullable and declared outside the coroutine so the cancellation handler, which
    // is registered before connecting, can close it and unblock a pending read.
    var socket: Socket? = null
    // This flag is set when AUTH_0011 arrives and cleared when the next token arrives, so a token
    // reply is treated as a refresh only after a refresh command was sent.
    var refreshTokenFlag: Boolean = false
    // This is a mutable copy so the request rebuilt with the new token can replace it for any
    // later resend.
    var requestJsonString: String = request
    // The 10000 ms limit covers connecting, sending and every read, including refresh round trips;
    // a null result means the limit ran out.
    val result = withTimeoutOrNull(10000) {
        withContext(Dispatchers.IO) {
        suspendCancellableCoroutine<GetActxaJWTToken> { continuation ->
            continuation.invokeOnCancellation { socket?.close() }
            try {
                socket = Socket(server, port).apply {
                    // Each blocking read fails with SocketTimeoutException after 10 s, and the
                    // catch below handles it.
                    soTimeout = 10000
                    keepAlive = true
                }
                logBx("socket connect success")
                socket!!.use {
                    val output = DataOutputStream(it.getOutputStream())
                    val input = DataInputStream(it.getInputStream())
                    output.use { out ->
                        input.use { it2 ->
                            // 发送消息
                            val bytes = requestJsonString.toByteArray(charset = Charsets.UTF_8)
                            // writeInt writes the length as 4 big-endian bytes. A 120-byte request
                            // therefore goes out as 00 00 00 78 followed by the payload.
                            out.writeInt(bytes.size)
                            out.write(bytes)
                            out.flush()
                            logBx("向服务器写完了数据")
                            while (true) {
                                logBx("read data")
                                // readUTF expects a 2-byte unsigned length followed by modified
                                // UTF-8. It throws EOFException if the server closes the
                                // connection first.
                                val response = it2.readUTF()
                                logBx("response $response")
                                // Empty replies are ignored and the loop keeps reading.
                                if (response.isEmpty()) {
                                    continue
                                }

                                val jsonElement = JsonParser().parse(response)

                                if (jsonElement.isJsonObject) {
                                    var statusObject: JsonObject? = null
                                    try {
                                        // If "status" is present but not an object, this throws
                                        // ClassCastException; it is swallowed and statusObject
                                        // stays null.
                                        statusObject =
                                            jsonElement.asJsonObject.getAsJsonObject("status")
                                    } catch (e: Exception) {

                                    }
                                    val refreshToken =
                                        jsonElement.asJsonObject.get("token")?.asString
                                    logBx("statusObject $statusObject   refreshToken ${if (refreshToken != null) "***" else null}")
                                    if (statusObject != null && statusObject.get("error_code") != null) {
                                        val error_code =
                                            statusObject.get("error_code").asString
                                        val message = statusObject.get("message").asString

                                        when (error_code) {
                                            "AUTH_0011" -> {
                                                // Setting the flag marks the next token-bearing
                                                // reply as the refreshed token.
                                                refreshTokenFlag = true
                                                logBx("token过期 ->>>>>>>>>>>")
                                                // The refresh command is built from the glucose
                                                // model settings and the stored user id, and it goes
                                                // out on the same open connection.
                                                val userTokenModel = mutableMapOf(
                                                    "cmd" to "actxgetRefreshUserToken",
                                                    "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
                                                    "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
                                                    "key" to BleBloodGluDataUtil.gluModel.authKey,
                                                    "secret" to BleBloodGluDataUtil.gluModel.authKeySecret,
                                                    "userID" to LocalSave.gluUserId
                                                )
                                                // 发送消息
                                                out.writeInt(userTokenModel.toJsonString().toByteArray().size)
                                                val bytes1 = userTokenModel.toJsonString()
                                                    .toByteArray()
                                                out.write(bytes1)
                                                out.flush()
                                                continue
                                            }

                                            else -> {
                                                // Any other error code ends the exchange; the catch
                                                // block passes this exception to
                                                // continuation.cancel.
                                                throw IllegalArgumentException(
                                                    if (message != null) message else error_code
                                                )
                                            }
                                        }
                                    }

                                    if (refreshToken != null && refreshTokenFlag) {
                                        logBx(">>>>>>>>>>>refreshToken")
                                        // The refreshed token is saved for later requests before
                                        // the original request is rebuilt.
                                        LocalSave.gluToken = refreshToken
                                        refreshTokenFlag = false
                                        val element = JsonParser().parse(requestJsonString)
                                        if (element.isJsonObject) {
                                            // Removing and then adding the field replaces any old
                                            // token value.
                                            element.asJsonObject.remove("jwtusertoken")
                                            element.asJsonObject.addProperty(
                                                "jwtusertoken",
                                                refreshToken
                                            )

                                            requestJsonString = element.asJsonObject.toJsonString()

                                            logBx("刷新token重新请求")
                                            // 发送消息
                                            out.writeInt(requestJsonString.toByteArray().size)
                                            val bytes1 = requestJsonString.toByteArray()
                                            out.write(bytes1)
                                            out.flush()
                                        }
                                        continue
                                    }

                                    // A reply with no error code, not following a refresh, is
                                    // decoded as the final result.
                                    continuation.resume(
                                        Gson().fromJson<GetActxaJWTToken>(
                                            response, object : TypeToken<GetActxaJWTToken>() {}.type
                                        )
                                    )
                                } else {
                                    continuation.resume(
                                        Gson().fromJson<GetActxaJWTToken>(
                                            response, object : TypeToken<GetActxaJWTToken>() {}.type
                                        )
                                    )
                                }

                                // After resuming, the loop ends and the nested use blocks close
                                // the streams and the socket.
                                break
                            }
                        }
                    }
                }

            } catch (e: Exception) {
                logBx("socket error $e")
                // cancel(e) ends the suspended call with e, so the error reaches the caller.
                continuation.cancel(e)
            } finally {
                logBx("close socket")
                // This second close also covers failures before use took over the socket; closing
                // a socket that is already closed has no effect.
                socket?.close()
            }
        }
        }
    }
    // withTimeoutOrNull returns null only when the 10-second limit expires.
    return result ?: throw IOException("Socket request timeout")
}
