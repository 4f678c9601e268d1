/*
 * Serves a Flutter MethodChannel that starts and cancels video and image uploads through
 * TXUGCPublish and reports progress and results back to Dart. A "signature" call stores the
 * credential that every later upload copies into its publish parameters, so it has to come before
 * uploads. Each upload gets its own TXUGCPublish, registered in ugcs under the local file path so
 * "cancel" can find it. Listener callbacks and synchronous start failures both go through
 * onVideoComplete or onImageComplete. These send a completion event on the channel and then remove
 * the entry.
 */
package com.mivarex.gswellness.ring.videoupload

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.mivarex.gswellness.ring.videoupload.TXUGCPublishTypeDef.ITXMediaPublishListener
import com.mivarex.gswellness.ring.videoupload.TXUGCPublishTypeDef.ITXVideoPublishListener
import com.mivarex.gswellness.ring.videoupload.TXUGCPublishTypeDef.TXMediaPublishParam
import com.mivarex.gswellness.ring.videoupload.TXUGCPublishTypeDef.TXMediaPublishResult
import com.mivarex.gswellness.ring.videoupload.TXUGCPublishTypeDef.TXPublishParam
import com.mivarex.gswellness.ring.videoupload.TXUGCPublishTypeDef.TXPublishResult
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class UploadMethodCallHandlerImpl(var context: Context, val channel: MethodChannel?) :
    MethodChannel.MethodCallHandler {
    private val TAG = "UploadMethodCallHandler"

    /**
     * Read at upload time, so a later "signature" call affects only uploads started after it.
     */
    private var signature = ""
    /**
     * One publisher per path; starting a second upload of the same path replaces the entry while
     * the first keeps running.
     */
    private var ugcs = HashMap<String, TXUGCPublish>()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.i(TAG, "onMethodCall: ${call.method}")
        when (call.method) {
            "signature" -> {
                // A missing argument becomes "", and the reply tells Dart whether a non-empty
                // signature was stored.
                signature = call.argument<String>("signature") ?: ""
                if (signature.isEmpty()) {
                    result.success(false)
                } else {
                    result.success(true)
                }
            }
            "uploadVideo" -> {
                val url = call.argument<String>("url")
                val coverUrl = call.argument<String>("coverUrl")
                Log.i(TAG, "onMethodCall: $url")
                // The reply only confirms that the upload was started; the outcome arrives later
                // as an onPublishComplete or onMediaPublishComplete channel call.
                if (url == null || url.isEmpty()) {
                    result.success(false)
                } else {
                    uploadMedia(url, coverUrl, call.method)
                    result.success(true)
                }
            }

            "uploadImage" -> {
                val url = call.argument<String>("url")
                val coverUrl = call.argument<String>("coverUrl")
                Log.i(TAG, "onMethodCall: $url")
                if (url == null || url.isEmpty()) {
                    result.success(false)
                } else {
                    uploadMedia(url, coverUrl, call.method)
                    result.success(true)
                }
            }
            "elapsedRealtime" -> {
                // Milliseconds since boot, including deep sleep, so Dart can time uploads without
                // being affected by wall-clock changes.
                result.success(SystemClock.elapsedRealtime())
            }
            "cancel" -> {
                val url = call.argument<String>("url")
                // A null or unknown URL finds no entry and is ignored; the reply is always
                // success(null).
                val publish = ugcs.remove(url)
                publish?.canclePublish()
                result.success(null)
            }
        }
    }

    private fun uploadMedia(url: String, coverUrl: String?, type: String) {
        val publish = TXUGCPublish(context.applicationContext)
        Log.i(TAG, "uploadMedia: $url")
        if (type == "uploadVideo") {
            val param = TXPublishParam()
            param.signature = signature
            param.videoPath = url
            param.coverPath = coverUrl

            publish.setListener(object : ITXVideoPublishListener {
                // Local to this listener, so only the first progress callback of each upload is
                // logged.
                var start: Boolean = false
                override fun onPublishProgress(uploadBytes: Long, totalBytes: Long) {
                    if (!start) {
                        Log.i(TAG, "onPublishProgress: ${url} $uploadBytes   $totalBytes")
                        start = true
                    }
                    val value: MutableMap<String, Any> = HashMap()
                    value["url"] = url
                    value["current"] = uploadBytes
                    value["total"] = totalBytes

                    // Progress is sent as {url, current, total} bytes; with a null channel, events
                    // are dropped.
                    channel?.invokeMethod("onPublishProgress", value)
                }

                override fun onPublishComplete(result: TXPublishResult) {
                    onVideoComplete(result, url, publish)
                }
            })
            Log.i(TAG, "uploadMedia: publish video")
            val ret = publish.publishVideo(param)
            // Registered before the failure check so that the synthetic completion below can find
            // this exact entry and remove it.
            ugcs[url] = publish
            // A non-zero return means the upload did not start; a result carrying only that code
            // is passed to the same completion path, so Dart gets one completion event either way.
            if (ret != 0) {
                val result = TXPublishResult()
                result.retCode = ret
                onVideoComplete(result, url, publish)
            }
        } else if (type == "uploadImage") {
            val param = TXMediaPublishParam()
            param.signature = signature
            param.mediaPath = url

            // Mirrors the video path but uses the media listener and its own channel method names;
            // no cover path is sent for images.
            publish.setListener(object : ITXMediaPublishListener {
                var start: Boolean = false
                override fun onMediaPublishProgress(uploadBytes: Long, totalBytes: Long) {
                    if (!start) {
                        Log.i(TAG, "onMediaPublishProgress:  ${url} ${uploadBytes}   $totalBytes")
                        start = true
                    }

                    val value: MutableMap<String, Any> = HashMap()
                    value["url"] = url
                    value["current"] = uploadBytes
                    value["total"] = totalBytes

                    channel?.invokeMethod("onMediaPublishProgress", value)

                }

                override fun onMediaPublishComplete(mediaResult: TXMediaPublishResult) {
                    onImageComplete(mediaResult, url, publish)
                }
            })
            Log.i(TAG, "uploadMedia: publish media")
            val ret = publish.publishMedia(param)
            // Same ordering as the video branch, so that onImageComplete can remove this entry on
            // a start failure.
            ugcs[url] = publish
            if (ret != 0) {
                val result = TXMediaPublishResult()
                result.retCode = ret
                onImageComplete(result, url, publish)
            }
        }
    }

    private fun onVideoComplete(result: TXPublishResult, url: String, publish: TXUGCPublish) {
        Log.i(
            TAG,
            "onPublishComplete: " + result.retCode + " " + result.videoURL + " " + result.coverURL
        )

        // Dart receives the return code and the original local path, so it can match the event to
        // the upload it started; the remote URLs and ID may be null on failure.
        val value: MutableMap<String, Any?> = HashMap()
        value["code"] = result.retCode
        value["url"] = url
        value["videoURL"] = result.videoURL
        value["coverURL"] = result.coverURL
        value["mediaId"] = result.videoId

        channel?.invokeMethod("onPublishComplete", value)
        // Removal happens after notifying Dart, so a cancel arriving meanwhile can still find the
        // entry. A newer upload of the same path keeps its own entry.
        ugcs.remove(url, publish)
    }

    private fun onImageComplete(mediaResult: TXMediaPublishResult, url: String, publish: TXUGCPublish) {
        Log.i(
            TAG,
            "onMediaPublishComplete: " + mediaResult.retCode + " " + mediaResult.mediaURL + "  " + mediaResult.mediaId
        )

        val value: MutableMap<String, Any?> = HashMap()
        value["code"] = mediaResult.retCode
        value["url"] = url
        value["mediaURL"] = mediaResult.mediaURL
        value["mediaId"] = mediaResult.mediaId

        channel?.invokeMethod("onMediaPublishComplete", value)
        // Two-argument remove deletes the entry only if it still maps to this publisher, so a
        // newer upload of the same path stays registered.
        ugcs.remove(url, publish)
    }
}
