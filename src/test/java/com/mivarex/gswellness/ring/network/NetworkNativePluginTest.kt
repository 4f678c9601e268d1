/*
 * Checks the network channel's body sealing as Dart would call it: an encryptBody result must be
 * non-empty, differ from its input and decrypt back to it with the same key and seed. A key that
 * is too short makes both methods answer an empty string instead of an error.
 */
package com.mivarex.gswellness.ring.network

import com.mivarex.gswellness.ring.Dart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkNativePluginTest {

    private val dart = Dart()

    private fun call(method: String, args: Map<String, String>) =
        dart.call("mivarex/network_native", method, args)

    @Test
    fun decryptOfEncryptGivesTheBodyBack() {
        val keys = mapOf("key" to "0123456789abcdef", "seed" to "1700000000123")
        val body = """{"user":"ring","steps":1234}"""
        val sealed = call("encryptBody", keys + ("body" to body)) as String
        assertNotEquals("", sealed)
        assertNotEquals(body, sealed)
        assertEquals(body, call("decryptBody", keys + ("body" to sealed)))
    }

    @Test
    fun aKeyTooShortGivesAnEmptyString() {
        // A 4-character key, where the first test uses 16, makes both directions give "".
        val args = mapOf("body" to "hello", "key" to "0123", "seed" to "1700000000123")
        assertEquals("", call("encryptBody", args))
        assertEquals("", call("decryptBody", args))
    }
}
