package com.mivarex.gswellness.hardware.composer

import host.callFromDart
import io.flutter.embedding.android.FlutterActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HardwareComposerPluginTest {

    // FlutterActivity registers the generated plugins, as MainActivity's super call does.
    private val activity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()

    @Test
    fun initSdkRefusesAnUnknownVendor() {
        assertEquals(-2, activity.callFromDart("hardware_composer", "initSdk", mapOf("vendor" to "none")))
    }

    @Test
    fun getPlatformVersionNamesTheAndroidRelease() {
        assertEquals("Android 15", activity.callFromDart("hardware_composer", "getPlatformVersion"))
    }
}
