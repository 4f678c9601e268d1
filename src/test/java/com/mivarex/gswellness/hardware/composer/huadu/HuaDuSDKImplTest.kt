package com.mivarex.gswellness.hardware.composer.huadu

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.meltelio.sdk.ble.keepfit.service.BluetoothLeService
import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.ring.Dart
import keepfit.cloud.KeepfitCloud
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File

/**
 * The "huadu" vendor through the program's join: MainActivity started, calls on channel
 * "hardware_composer", HDBleService bound as Android binds it, the vendor cloud stand-in refusing
 * the SDK licence. Tests past the gate drive the service's own connect code directly.
 */
@RunWith(RobolectricTestRunner::class)
class HuaDuSDKImplTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var ble: ServiceController<HDBleService>
    private lateinit var dart: Dart

    @Before
    fun startTheApp() {
        KeepfitCloud.start(File("target/keepfit-cloud"))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // each test is a fresh process: no vendor chosen yet
        HwDispatcher.instance().deInitSDK()
        // Android creates the bound service when the app binds it
        ble = Robolectric.buildService(HDBleService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, HDBleService::class.java), ble.get().onBind(Intent()))
        dart = Dart()
    }

    @After
    fun stop() {
        ble.destroy()
    }

    private fun call(method: String, args: Any? = null, waitMs: Long = 3000) = dart.call(CHANNEL, method, args, waitMs)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun field(name: String): java.lang.reflect.Field =
        BluetoothLeService::class.java.getDeclaredField(name).apply { isAccessible = true }

    /** initSdk, then the licence server's refusal reaching the service. */
    private fun initialized() {
        assertEquals(0, call("initSdk", mapOf("vendor" to "huadu")))
        val end = System.currentTimeMillis() + 10_000
        while (field("authResult").getInt(ble.get()) == 200 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
    }

    @Test
    fun initSdkBindsTheServiceAndASecondCallFindsItInitialized() {
        assertEquals(0, call("initSdk", mapOf("vendor" to "huadu")))
        assertEquals(0, call("initSdk", mapOf("vendor" to "huadu")))
    }

    @Test
    fun fromTheStartTheRefusedLicenceLetsNoScanOrConnectionThrough() {
        initialized()
        assertTrue(field("authResult").getInt(ble.get()) != 200)
        assertEquals("(no reply)", call("startScan", mapOf("scanMode" to 0), 200))
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).activeScans.isEmpty())
        assertEquals(true, call("connect", mapOf("deviceName" to "R1", "macAddress" to MAC)))
        assertEquals(null, field("bluetoothGatt").get(ble.get()))
    }

    private companion object {
        const val CHANNEL = "hardware_composer"
        const val MAC = "C0:11:22:33:44:55"
    }
}
