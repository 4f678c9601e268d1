/*
 * Sends one JSON request to the blood-glucose service over a raw TCP socket and suspends until a
 * final reply can be parsed into a RefreshToken. Outgoing messages are framed as a 4-byte length
 * followed by UTF-8 bytes, and replies are read with readUTF. An AUTH_0011 error in a reply's
 * status makes the loop send a token-refresh command. The next reply that carries a token is saved
 * locally and the original request is resent with it, so only a reply without a status error and
 * outside the refresh step ends the call.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.bean.GetActxaJWTToken
import com.obdevex.ringsdk.bean.RefreshToken
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.toJsonString
import com.google.gson.Gson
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
 * Server address and port come from BleBloodGluDataUtil.gluModel, and servicePort must parse as an
 * Int or toInt throws before any connection is made; requestText and retry are the state the read
 * loop changes between round trips.
 */
internal suspend fun retryQuest(request:String):RefreshToken{
    val server = BleBloodGluDataUtil.gluModel.serviceUrl
    val port = BleBloodGluDataUtil.gluModel.servicePort.toInt()
    var requestText = request
    var retry = false
    // The whole exchange, including any refresh and resend, gets 10 000 ms; when that runs out
    // withTimeoutOrNull yields null, which the elvis below turns into an IOException.
    return withTimeoutOrNull(10000){
        withContext(Dispatchers.IO) {
        suspendCancellableCoroutine<RefreshToken>(){ cont->
            var socket: Socket? = null
            // Registered before the socket exists so that a timeout or caller cancellation closes
            // whichever socket has been opened, which unblocks a thread stuck in connect or read.
            cont.invokeOnCancellation { socket?.close() }
            try {
                //向服务器（特定的IP和端口）发起请求，来创建一个socket
                socket = Socket(server, port)

                // Each single blocking read throws SocketTimeoutException after 10 s without data,
                // which the catch below turns into a cancelled call.
                socket.soTimeout = 10000
                socket.keepAlive = true
                logBx("socket connect success")
                socket.use { client ->
                    //客户端的socket.getInputStream()方法获取网络输入流，

                    val outputStream = DataOutputStream(client.getOutputStream())
                    val inputStream = DataInputStream(client.getInputStream())
                    outputStream.use {
                        inputStream.use {
                            // Length prefix is the UTF-8 byte count, not the character count: "{}"
                            // is written as the int 2 and then 2 bytes, while a two-byte character
                            // such as "é" counts as 2.
                            outputStream.writeInt(requestText.toByteArray(Charsets.UTF_8).size)
                            outputStream.write(requestText.toByteArray(Charsets.UTF_8))
                            outputStream.flush()


                            logBx("向服务器写完了数据")

                            while (true){
                                logBx("read data")

                                // readUTF expects a 2-byte unsigned length followed by modified
                                // UTF-8, so replies are framed differently from the 4-byte prefix
                                // used for writing.
                                val readUTF = inputStream.readUTF()

                                logBx("response $readUTF")

                                // A zero-length frame is skipped and the loop waits for the next
                                // one.
                                if(readUTF.isEmpty()){
                                    continue
                                }

                                val jsonElement = JsonParser().parse(readUTF)



                                if(jsonElement.isJsonObject){
                                    // A status field that is missing gives null here, while one
                                    // that is not an object throws and also becomes null, so both
                                    // fall through to the token and result branches.
                                    val statusObject = try {
                                        jsonElement.asJsonObject.getAsJsonObject("status")
                                    } catch (e: Exception) {
                                        null
                                    }
                                    val refreshToken = jsonElement.asJsonObject["token"]?.asString
                                    logBx("statusObject $statusObject   refreshToken ${refreshToken != null}")

                                    if(statusObject?.get("error_code") != null){
                                        val errorCode = statusObject.get("error_code").asString
                                        val errorMessage = statusObject.get("message").asString
                                        // Any error code other than AUTH_0011 throws
                                        // IllegalArgumentException carrying the server message,
                                        // which the catch below passes to the continuation.
                                        require(errorCode == "AUTH_0011"){ errorMessage ?: errorCode} //错误数据错误

                                        retry = true

                                        logBx("token过期 ->>>>>>>>>>>")

                                        // Refresh command built from the configured remote URL,
                                        // application id, key, secret and the locally saved user
                                        // id.
                                        val tokenParams = mutableMapOf(
                                            "cmd" to "actxgetRefreshUserToken",
                                            "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
                                            "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
                                            "key" to BleBloodGluDataUtil.gluModel.authKey,
                                            "secret" to BleBloodGluDataUtil.gluModel.authKeySecret,
                                            "userID" to LocalSave.gluUserId
                                        )

                                        outputStream.writeInt(tokenParams.toJsonString().toByteArray(Charsets.UTF_8).size)
                                        outputStream.write(tokenParams.toJsonString().toByteArray(Charsets.UTF_8))

                                        outputStream.flush()

                                    }else if(refreshToken != null && retry){
                                        logBx(">>>>>>>>>>>refreshToken")

                                        // The refreshed token is persisted before the resend, so
                                        // later requests read it from LocalSave.
                                        LocalSave.gluToken = refreshToken

                                        retry = false
                                        val requestElement = JsonParser().parse(requestText)
                                        if(requestElement.isJsonObject){
                                            // Any old jwtusertoken is removed before the new one
                                            // is added, so the resent request carries only the
                                            // refreshed token.
                                            requestElement.asJsonObject.remove("jwtusertoken")
                                            requestElement.asJsonObject.addProperty("jwtusertoken",refreshToken)
                                            requestText = requestElement.asJsonObject.toJsonString()

                                            logBx("刷新token重新请求")
                                            outputStream.writeInt(requestText.toByteArray(Charsets.UTF_8).size)
                                            outputStream.write(requestText.toByteArray(Charsets.UTF_8))

                                            outputStream.flush()
                                        }
                                    }else{
                                        // A reply reaching this branch has neither a status error
                                        // nor a pending refresh, and Gson maps it to RefreshToken
                                        // as the call's result.
                                        cont.resume(Gson().fromJson<RefreshToken>(readUTF, object : TypeToken<RefreshToken>() {}.type))
                                        break
                                    }
                                }else{
                                    cont.resume(Gson().fromJson<RefreshToken>(readUTF, object : TypeToken<RefreshToken>() {}.type))
                                    break
                                }
                            }
                        }
                    }
                }
            }catch (e:Exception){
                logBx("socket error $e")

                // Covers connect, I/O, parse and require failures; cancelling the continuation
                // with the caught exception ends the suspended call with that failure instead of a
                // result.
                cont.cancel(e)
            }finally {
                //需要关关闭相关的资源
                logBx("close socket")
                // socket.use has normally closed it already; closing an already-closed Socket has
                // no effect.
                socket?.close()
            }
        }
        }
    } ?: throw IOException("Socket request timeout")
}

/**
 * 创建血糖用户的一次请求（runIo 的动作）：发给血糖服务，得到用户 ID 与登录凭证
 */
internal fun RetryQuest(request: String): suspend () -> GetActxaJWTToken? = { socketRequest(request) }
