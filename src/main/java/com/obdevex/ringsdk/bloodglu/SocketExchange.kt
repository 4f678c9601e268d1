/*
 * Sends one JSON request to a TCP server and suspends the caller until a reply is parsed into a
 * UserUpdate. Replies are read in a loop on the same connection. A status error code of AUTH_0011
 * makes the loop send a token-refresh request built from BleBloodGluDataUtil.gluModel and
 * LocalSave.gluUserId. The next reply carrying a token is stored in LocalSave.gluToken, and the
 * original request is resent with that token. Any other reply resumes the continuation, and any
 * exception cancels it.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.bean.UserUpdate
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.toJsonString
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The socket I/O runs synchronously inside the suspendCancellableCoroutine block, so the calling
 * thread waits until the exchange ends; the caller receives the result through the continuation.
 */
internal suspend fun socketExchange(server: String, port: Int, request: String): UserUpdate? =
    suspendCancellableCoroutine { continuation ->

        fun socketRequest(requestJsonString: String, refreshTokenFlag: Boolean): UserUpdate? {
            // Both copies change inside the loop: the request string may get a new token, and the
            // flag marks that a refresh reply is awaited.
            var newRequestJsonString = requestJsonString
            var localRefreshTokenFlag = refreshTokenFlag
            var socket: Socket? = null
            var result: UserUpdate? = null
            try {
                socket = Socket(server, port).apply {
                    // Each read waits at most 10000 ms; a longer silence throws, which reaches the
                    // catch and cancels the continuation.
                    soTimeout = 10000
                    keepAlive = true
                    logBx("socket connect success")
                }
                socket.use {
                    val out = DataOutputStream(socket.getOutputStream())
                    val input = DataInputStream(socket.getInputStream())
                    out.use {
                        input.use {
                            // The request is framed as a big-endian int byte count followed by the
                            // bytes in the platform default charset; the refresh request and the
                            // resend use the same framing.
                            out.writeInt(newRequestJsonString.toByteArray().size)
                            out.write(newRequestJsonString.toByteArray())
                            out.flush()
                            logBx("向服务器写完了数据")
                            while (true){
                                logBx("read data" )
                                // readUTF expects a two-byte length prefix followed by modified
                                // UTF-8 bytes; an empty string is skipped and reading continues.
                                val response: String = input.readUTF()
                                logBx("response $response")
                                if (response.isEmpty()){
                                    continue
                                }
                                val jsonParse = JsonParser()
                                val jsonElement: JsonElement = jsonParse.parse(response)

                                // A JSON array, primitive or null has no status or token to
                                // inspect, so it is handed straight to Gson as the final result.
                                if (!jsonElement.isJsonObject){
                                    result =  Gson().fromJson(response,object :TypeToken<UserUpdate>(){}.type)
                                    continuation.resume(result)
                                    break
                                }

                                var jsonObject: JsonObject? = null
                                var refreshToken: String? = null

                                try{

                                    // getAsJsonObject throws when status exists but is not an
                                    // object; the empty catch leaves jsonObject null, so the reply
                                    // falls through to the token or result branch.
                                    jsonObject = jsonElement.asJsonObject.getAsJsonObject("status")
                                }catch (e: Exception){}

                                // get returns null when token is absent, and the safe call keeps
                                // refreshToken null.
                                refreshToken = jsonElement.asJsonObject.get("token")?.asString

                                logBx("statusObject $jsonObject   refreshToken ${refreshToken?.let { "***" }}")

                                // Example: {"status":{"error_code":"AUTH_0011","message":"m"}}
                                // triggers a refresh, while the same shape with any other code
                                // throws with "m" and cancels the continuation.
                                if(jsonObject?.get("error_code") != null ){
                                    val msgCode = jsonObject.get("error_code").asString
                                    val msg = jsonObject.get("message").asString
                                    if (msgCode == "AUTH_0011") {
                                        //token过期，去刷新token
                                        localRefreshTokenFlag = true
                                        logBx("token过期 ->>>>>>>>>>>")
                                        val json: MutableMap<String, Any> = mutableMapOf(
                                            "cmd" to "actxgetRefreshUserToken",
                                            "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
                                            "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
                                            "key" to BleBloodGluDataUtil.gluModel.authKey,
                                            "secret" to BleBloodGluDataUtil.gluModel.authKeySecret,
                                            "userID" to LocalSave.gluUserId,
                                        )

                                        // The loop then continues and waits on the same connection
                                        // for the refresh reply.
                                        out.writeInt(json.toJsonString().toByteArray().size)
                                        out.write(json.toJsonString().toByteArray())
                                        out.flush()
                                    } else{
                                        throw IllegalArgumentException(msg ?: msgCode)
                                    }
                                }else if(refreshToken != null && localRefreshTokenFlag){
                                    //刷新token 成功
                                    logBx(">>>>>>>>>>>refreshToken")
                                    // The token is stored only when a refresh is pending;
                                    // otherwise a reply with a token goes to the final-result
                                    // branch.
                                    LocalSave.gluToken = refreshToken
                                    // 还原
                                    localRefreshTokenFlag = false
                                    val jsonParse2 = JsonParser()
                                    val jsonElement2 = jsonParse2.parse(newRequestJsonString)
                                    // Removing jwtusertoken and then adding it replaces any old
                                    // value. If the saved request is not a JSON object, nothing is
                                    // resent and the loop keeps reading.
                                    if (jsonElement2.isJsonObject) {
                                        jsonElement2.asJsonObject.remove("jwtusertoken")
                                        jsonElement2.asJsonObject.addProperty("jwtusertoken", refreshToken)
                                        newRequestJsonString = jsonElement2.asJsonObject.toJsonString()
                                        logBx("刷新token重新请求")
                                        out.writeInt(newRequestJsonString.toByteArray().size)
                                        out.write(newRequestJsonString.toByteArray())
                                        out.flush()
                                    }
                                }else{
                                    // Example: {"status":{},"token":"x"} with no refresh pending
                                    // lands here and becomes the final result.
                                    result =  Gson().fromJson(response,object :TypeToken<UserUpdate>(){}.type)
                                    continuation.resume(result)
                                    break
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                logBx("socket error $e")
                // cancel ends the suspension with e as the cause, so a server error code, a parse
                // failure or a read timeout all reach the caller this way.
                continuation.cancel(e)
            }finally {
                logBx("close socket")
                // This runs after both a reply and an exception; Socket.close on an already closed
                // socket has no effect.
                socket?.close()
            }
            return result
        }

        // The refresh flag starts off, so a token in the first reply is not treated as the answer
        // to a refresh.
        socketRequest(request,false)
    }
