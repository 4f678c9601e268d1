package com.mivarex.gswellness.hardware.composer.aizo

import com.mivarex.gswellness.hardware.composer.base.IHwSDK
import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.hardware.composer.control.HwPersistence
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AizoSDKImplTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private lateinit var ring: AizoRing
    private lateinit var sdk: IHwSDK

    @Before
    fun initSdkAsThePluginDoes() {
        val engine = FlutterEngine(app)
        engine.dartExecutor.setDartSide { _, call, _ -> events += "${call.method} ${call.arguments}" }
        HwDispatcher.instance().bindContext(app)
        HwPersistence.instance().initialize(app)
        HwDispatcher.instance().initializeVendor("aizo", MethodChannel(engine.dartExecutor, "hardware_composer"))
        sdk = HwDispatcher.instance().getSDK()
        ring = AizoRing()
        assertEquals(0, ring.call { sdk.initSDK(app) })
    }

    @After
    fun ringGoesAway() {
        if (::ring.isInitialized && ring.adapter.isEnabled) ring.call { sdk.disconnect("", ring.mac) }
        ring.run(20)
    }

    private fun connect() {
        ring.replies["100101"] = listOf("2001" + "RTL8762|CUST|R1|1.0.2|r1|B1|SN123|x|ui1".asciiHex())
        ring.replies["3901"] = listOf("39015001")
        ring.replies["8119"] = listOf("812901")
        assertTrue(ring.call { sdk.connect("Aizo Ring", ring.mac) })
        ring.acceptConnection()
        ring.run(300)
    }

    @Test
    fun connectReportsTheRingAndSetsItUp() {
        connect()
        assertTrue(events.first(), events.first().startsWith("onDeviceStateChanged"))
        assertTrue(ring.written.toString(), ring.written.containsAll(listOf("3901", "81190078")))
        assertEquals(80, ring.call { sdk.syncDeviceState() }!!.batteryLevel)
        val info = ring.call { sdk.syncDeviceInfo() }!!
        assertEquals("1.0.2", info.firmwareVersion)
        assertEquals(ring.mac, info.macAddress)
    }
}
