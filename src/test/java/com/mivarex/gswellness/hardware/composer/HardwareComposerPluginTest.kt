package com.mivarex.gswellness.hardware.composer

import com.mivarex.gswellness.ring.Dart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HardwareComposerPluginTest {

    private val dart = Dart()

    @Test
    fun initSdkRefusesAnUnknownVendor() {
        assertEquals(-2, dart.call("hardware_composer", "initSdk", mapOf("vendor" to "none"), waitMs = 30_000))
    }

    @Test
    fun getPlatformVersionNamesTheAndroidRelease() {
        assertEquals("Android 15", dart.call("hardware_composer", "getPlatformVersion"))
    }
}
