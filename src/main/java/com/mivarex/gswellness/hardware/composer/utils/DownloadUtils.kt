/*
 * Downloads a URL into a file at the given path and reports progress to the callback as a
 * whole-number percentage, with -1 meaning failure. Each call builds its own OkHttp client with
 * 10-second timeouts and enqueues the request, so downloadFile returns at once and the callback
 * runs later on OkHttp's worker thread. onResponse copies the body in 100 KB chunks, reporting
 * progress after each write.
 */
package com.mivarex.gswellness.hardware.composer.utils

import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object DownloadUtils {
    fun downloadFile(url:String, path:String, callback: (progress:Int) -> Unit) {
        val builder = OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .writeTimeout(10L, TimeUnit.SECONDS)

        val client = builder.build()

        val request = Request.Builder().url(url).build()

        val call = client.newCall(request)
        val download = object: Callback {

            override fun onFailure(call: Call, e: IOException) {
                callback(-1)
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing body gives 1 here. OkHttp reports an unknown length as -1, which turns
                // off the per-chunk progress below.
                val contentLength = response.body?.contentLength() ?: 1
                var input:InputStream? = null
                var output:OutputStream?  = null
                try {
                    input = response.body?.byteStream()
                    // A non-success HTTP status counts as failure even when a body exists, and no
                    // file is created.
                    if(input == null || !response.isSuccessful) {
                        callback(-1)
                    } else {
                        output = FileOutputStream(path)

                        var readBytes = 0
                        var totalReadBytes = 0

                        val buff = ByteArray(1024 * 100)
                        while(true) {
                            readBytes = input.read(buff)
                            if(readBytes == -1) {
                                break
                            }

                            output.write(buff, 0, readBytes)
                            totalReadBytes += readBytes
                            if (contentLength > 0) {
                                // Example: 51200 of 204800 bytes read gives 25.
                                callback((totalReadBytes * 1f / contentLength * 100).toInt())
                            }
                        }
                        // When the length is unknown, the caller gets one final 100 once the
                        // stream ends.
                        if (contentLength <= 0) {
                            callback(100)
                        }

                    }
                } catch (e:Exception) {
                    // Errors while reading or writing are printed, and the callback gets -1.
                    e.printStackTrace()
                    callback(-1)
                } finally {
                    // Streams are closed on success and failure alike; errors while closing are
                    // only printed and never reach the callback.
                    try {
                        input?.close()
                        output?.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

        }
        call.enqueue(download)
    }
}
