package com.mivarex.gswellness.ring.videoupload

import android.net.Uri
import android.os.SystemClock
import com.mivarex.gswellness.ring.Dart
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadManagerPluginTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val dart = Dart()

    private fun call(method: String, args: Map<String, String>? = null) =
        dart.call("mivarex/upload_manager_plugin", method, args)

    private fun file(name: String, bytes: ByteArray) = folder.newFile(name).apply { writeBytes(bytes) }

    private fun sha1(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun completion(method: String): Map<*, *> {
        dart.await(method) { dart.received.any { it.method == method } }
        return dart.received.first { it.method == method }.arguments as Map<*, *>
    }

    @Test
    fun uploadVideoStoresVideoAndCoverAndReportsTheirIdAndUrls() {
        val video = ByteArray(200_000) { it.toByte() }
        val videoFile = file("ring.mp4", video)
        val coverFile = file("cover.png", byteArrayOf(1, 2, 3))
        assertEquals(true, call("signature", mapOf("signature" to "signed")))

        assertEquals(true, call("uploadVideo", mapOf("url" to videoFile.path, "coverUrl" to coverFile.path)))

        val done = completion("onPublishComplete")
        assertEquals(0, done["code"])
        assertEquals(sha1(video) + ".mp4", done["mediaId"])
        assertArrayEquals(video, File(Uri.parse(done["videoURL"] as String).path!!).readBytes())
        assertArrayEquals(byteArrayOf(1, 2, 3), File(Uri.parse(done["coverURL"] as String).path!!).readBytes())
        val last = dart.received.last { it.method == "onPublishProgress" }.arguments as Map<*, *>
        assertEquals(200_003L, last["current"])
        assertEquals(200_003L, last["total"])
    }

    @Test
    fun uploadImageReportsTheStoredMedia() {
        val image = file("photo.jpg", "jpeg bytes".toByteArray())
        call("signature", mapOf("signature" to "signed"))

        assertEquals(true, call("uploadImage", mapOf("url" to image.path)))

        val done = completion("onMediaPublishComplete")
        assertEquals(0, done["code"])
        assertEquals(sha1("jpeg bytes".toByteArray()) + ".jpg", done["mediaId"])
        assertEquals("jpeg bytes", File(Uri.parse(done["mediaURL"] as String).path!!).readText())
        assertEquals(10L, (dart.received.last { it.method == "onMediaPublishProgress" }.arguments as Map<*, *>)["total"])
    }

    @Test
    fun anUploadThatCannotStartCompletesWithItsErrorCode() {
        assertEquals(false, call("signature", mapOf("signature" to "")))
        val video = file("ring.mp4", byteArrayOf(9))

        assertEquals(true, call("uploadVideo", mapOf("url" to video.path)))

        val done = completion("onPublishComplete")
        assertEquals(TXUGCPublishTypeDef.PUBLISH_ERR_EMPTY_SIGNATURE, done["code"])
        assertEquals(null, done["videoURL"])
    }

    @Test
    fun anEmptyUrlStartsNothing() {
        assertEquals(false, call("uploadImage", mapOf("url" to "")))
        assertEquals(emptyList<Any>(), dart.received)
    }

    @Test
    fun cancelStopsTheUpload() {
        val video = file("long.mp4", ByteArray(64 shl 20))
        call("signature", mapOf("signature" to "signed"))
        call("uploadVideo", mapOf("url" to video.path))

        assertNull(call("cancel", mapOf("url" to video.path)))

        assertEquals(TXUGCPublishTypeDef.PUBLISH_ERR_CANCELLED, completion("onPublishComplete")["code"])
    }

    @Test
    fun elapsedRealtimeIsTheClockSinceBoot() {
        assertEquals(SystemClock.elapsedRealtime(), call("elapsedRealtime"))
    }
}
