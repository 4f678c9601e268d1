/*
 * Sends a JSON request for the current day's blood-glucose risk level to a TCP service and
 * suspends until it gets a RiskLevel reply, throwing IOException if ten seconds pass with no
 * result. Each request goes out as a 4-byte length followed by the JSON bytes, while replies are
 * read with readUTF. A reply whose status holds an error code either fails the call or, for one
 * code, starts a token refresh on the same connection. The next reply that carries a token is
 * saved to LocalSave, patched into the original request, and the request is sent again. Any other
 * reply is parsed as the result.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.bean.RiskLevel
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.toJsonString
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 当天血糖风险等级
 *
 * @param dataMap Map<String,String>
 * @return RiskLevel
 */
internal suspend fun currentDayRiskLevelRequest(dataMap: Map<String, String>): RiskLevel {

    // This is a var because after a token refresh it is rebuilt with the new jwtusertoken and sent
    // again.
    var jsonString = dataMap.toJsonString()
    val serviceUrl: String = BleBloodGluDataUtil.gluModel.serviceUrl
    // toInt runs before the timeout and socket are set up, so a non-numeric port throws
    // NumberFormatException straight to the caller.
    val port: Int = BleBloodGluDataUtil.gluModel.servicePort.toInt()
    // This is set only after a refresh request has been sent, so a later reply that carries a
    // token is taken as the refresh answer rather than as the result.
    var tokenRefreshPending = false
    // On expiry this yields null, which the elvis at the end turns into IOException.
    return withTimeoutOrNull(10000L) {
        withContext(Dispatchers.IO) {
        suspendCancellableCoroutine<RiskLevel> { cont ->
            try {
                Socket().use { clientSocket ->
                    cont.invokeOnCancellation { clientSocket.close() }
                    clientSocket.connect(InetSocketAddress(serviceUrl, port))
                    // Each read that waits 10000 ms with no data throws SocketTimeoutException,
                    // which the catch below handles.
                    clientSocket.soTimeout = 10000
                    clientSocket.keepAlive = true
                    logBx("socket connect success")
                    DataOutputStream(clientSocket.getOutputStream()).use { out ->
                        DataInputStream(clientSocket.getInputStream()).use { ins ->
                            var keepRunning = true
                            val requestBytes = jsonString.toByteArray()
                            // writeInt sends 4 big-endian bytes; for example, a 57-byte payload
                            // goes out as 00 00 00 39 followed by the bytes.
                            out.writeInt(requestBytes.size)
                            out.write(requestBytes)
                            out.flush()
                            logBx("向服务器写完了数据")
                            while (keepRunning) {
                                logBx("read data")
                                // readUTF expects a 2-byte length and then modified UTF-8; end of
                                // stream throws EOFException, which ends up in the catch.
                                val response = ins.readUTF()
                                logBx("response $response")
                                if (response.isEmpty()) {
                                    continue
                                }
                                val element = JsonParser().parse(response)

                                if (element.isJsonObject) {
                                    // If "status" is present but is not an object, getAsJsonObject
                                    // throws, and the reply is treated as having no error.
                                    val statusObject = try {

                                        element.asJsonObject.getAsJsonObject("status")
                                    } catch (e: Exception) {
                                        null
                                    }
                                    // asString throws if "token" is a non-primitive value, and
                                    // that failure reaches the catch.
                                    val newToken = element.asJsonObject.get("token")?.asString
                                    logBx("statusObject $statusObject")
                                    if (statusObject?.get("error_code") != null) {
                                        val errorCode = statusObject.get("error_code").asString
                                        val message = statusObject.get("message")?.asString
                                        // 只有 token 过期的错误才刷新 token，其余错误直接抛出
                                        if (errorCode != "AUTH_0011") {
                                            throw IllegalArgumentException(message ?: errorCode)
                                        } else {
                                            tokenRefreshPending = true
                                        }
                                        logBx("token过期 ->>>>>>>>>>>")
                                        // The refresh request uses the same length framing on the
                                        // open stream; the loop then reads again to get its
                                        // answer.
                                        val tokenParams = mutableMapOf<String, Any>(
                                            "cmd" to "actxgetRefreshUserToken",
                                            "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
                                            "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
                                            "key" to BleBloodGluDataUtil.gluModel.authKey,
                                            "secret" to BleBloodGluDataUtil.gluModel.authKeySecret,
                                            "userID" to LocalSave.gluUserId
                                        )
                                        val refreshBytes = tokenParams.toJsonString().toByteArray()
                                        out.writeInt(refreshBytes.size)
                                        out.write(refreshBytes)
                                        out.flush()
                                    } else if (newToken != null && tokenRefreshPending) {
                                        // The branch is reached only when the reply has no error
                                        // code.
                                        logBx(">>>>>>>>>>>refreshToken")
                                        LocalSave.gluToken = newToken
                                        tokenRefreshPending = false
                                        // If the stored request is not a JSON object, nothing is
                                        // resent and the loop just waits for another reply.
                                        val requestElement = JsonParser().parse(jsonString)
                                        if (requestElement.isJsonObject) {
                                            requestElement.asJsonObject.remove("jwtusertoken")
                                            requestElement.asJsonObject.addProperty(
                                                "jwtusertoken", newToken
                                            )
                                            jsonString = requestElement.asJsonObject.toJsonString()
                                            logBx("刷新token重新请求")
                                            val retryBytes = jsonString.toByteArray()
                                            out.writeInt(retryBytes.size)
                                            out.write(retryBytes)
                                            out.flush()
                                        }
                                        // Goes back to read the answer to the retried request.
                                        continue
                                    } else {
                                        // Stops the loop after resuming; the use blocks then close
                                        // both streams and the socket.
                                        keepRunning = false
                                        cont.resume(
                                            Gson().fromJson(
                                                response, object : TypeToken<RiskLevel>() {}.type
                                            )
                                        )
                                    }
                                } else {
                                    // A reply that is JSON but not an object is still given to
                                    // Gson, and a failed mapping throws into the catch.
                                    keepRunning = false
                                    cont.resume(
                                        Gson().fromJson(
                                            response, object : TypeToken<RiskLevel>() {}.type
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                logBx("socket error $e")
                // If the continuation has already been resumed, for example when an error comes
                // while the streams are closing, cancel has no effect; otherwise the call fails
                // with e.
                cont.cancel(e)
            } finally {
                // This block only logs; the use blocks close the streams and the socket.
                logBx("close socket")
            }
        }
        }
    } ?: throw IOException("Socket request timeout")
}
