package com.meltelio.sdk.ble.keepfit.service

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import ble.BleFlags
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback
import keepfit.cloud.KeepfitCloud
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The keepfit service bound as HuaDuSDKImpl binds it, with a ring played through Robolectric's
 * Bluetooth shadows and the vendor cloud stand-in on this machine. The stand-in refuses the SDK
 * licence and the device authorization, so every test past the gate drives the service's own
 * connect code directly (connectAuto, handleGattServices, initCharacteristics, notifyConnectState).
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothLeServiceTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val cloud: File = KeepfitCloud.start(File("target/keepfit-cloud"))
    private lateinit var controller: ServiceController<BluetoothLeService>
    private lateinit var remote: IRemoteService
    private val calls = CopyOnWriteArrayList<Pair<String, List<Any?>>>()
    private val ringService = KeepfitRing.gattService()
    private val readChar = ringService.getCharacteristic(UUID.fromString(BleFlags.READ_UUID))

    private val callback = Proxy.newProxyInstance(IServiceCallback::class.java.classLoader, arrayOf(IServiceCallback::class.java)) { _, method, args ->
        when {
            method.name == "asBinder" -> Binder()
            method.declaringClass == Any::class.java -> if (method.name == "hashCode") 0 else method.name == "equals"
            else -> calls.add(method.name to (args?.toList() ?: emptyList())).let { if (method.returnType == Int::class.javaPrimitiveType) 0 else null }
        }
    } as IServiceCallback

    @Before
    fun bindAsHuaDuSdkDoes() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        controller = Robolectric.buildService(BluetoothLeService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BluetoothLeService::class.java), controller.get().onBind(Intent()))
        app.bindService(Intent(app, BluetoothLeService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                remote = IRemoteService.Stub.asInterface(service)
            }
            override fun onServiceDisconnected(name: ComponentName) {}
        }, Context.BIND_AUTO_CREATE)
        idle()
    }

    @org.junit.After
    fun destroy() {
        controller.destroy()
    }

    // ---- helpers ----------------------------------------------------------------------------

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(what: String, idle: Boolean = true, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (idle) idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; calls: $calls" }
            Thread.sleep(20)
        }
    }

    private fun called(name: String) = calls.filter { it.first == name }.map { it.second }

    private fun service() = controller.get()

    private fun invoke(name: String, vararg args: Any?) = KeepfitRing.invoke(service(), name, *args)

    private fun gatt() = KeepfitRing.gatt(service())

    /** Registers the callback as HuaDuSDKImpl does and waits for the licence server's refusal. */
    private fun registerBehindTheGate() {
        remote.registerCallback(callback)
        await("onAuthSdkResult") { called("onAuthSdkResult").isNotEmpty() }
    }

    /** Past the gate: the service's own connect code up to the link being ready for commands. */
    private fun linkPastTheGate() {
        registerBehindTheGate()
        KeepfitRing.linkUp(service(), MAC, ringService)
    }

    /** The ring notifies a reply frame on its read characteristic. */
    private fun ringSends(hex: String) {
        readChar.value = hex.split(" ").map { it.toInt(16).toByte() }.toByteArray()
        shadowOf(gatt()).gattCallback.onCharacteristicChanged(gatt(), readChar)
        idle()
    }

    private fun frame(vararg bytes: Int) = (bytes.map { "%02X".format(it) } + List(20 - bytes.size) { "00" }).joinToString(" ")

    private fun written() = called("onCharacteristicWrite").map { it[1] as ByteArray }

    /** Sends through the binder and waits for the command loop to write a frame with that opcode. */
    private fun sent(opcode: Int, call: IRemoteService.() -> Any?): ByteArray {
        remote.call()
        await("frame %02X".format(opcode)) { written().any { it[0] == opcode.toByte() } }
        return written().last { it[0] == opcode.toByte() }
    }



    /** The ring advertises; the scan is started past the gate (scanLeDevice, as scanDevice does). */
    private fun scanFinds(record: ByteArray) {
        val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        shadowOf(scanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0L))
        invoke("scanLeDevice", true)
        idle()
    }

    // ---- jobs -------------------------------------------------------------------------------

    @Test
    fun theLicenceServerRefusesAndTheGatedCallsAnswerThatRefusal() {
        registerBehindTheGate()
        val refusal = called("onAuthSdkResult").single()[0] as Int
        assertTrue(refusal != 200)
        assertEquals(refusal, remote.isAuthrize())
        assertEquals(refusal, remote.connectBt("R1", MAC))
        assertEquals(refusal, remote.scanDevice(true))
        assertEquals(refusal, remote.setOption(null))
        assertNotEquals(MAC, remote.connectedDevice)
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        assertTrue(shadowOf(scanner).activeScans.isEmpty())
    }

    @Test
    fun aScannedRingIsReportedWithItsAdvertisedFields() {
        registerBehindTheGate()
        scanFinds(KeepfitRing.advert("R1", "13 FF 4A 59 00 00 00 00 00 00 34 12 78 56 BC 9A F0 DE 07 00"))
        val found = called("onScanCallback").single()
        assertEquals(listOf("R1", MAC, -60, "1234", "5678", "9ABC", "DEF0", "07", "F5FE"), found)
        // the scan stops after 10 s and starts again 5 s later
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(scanner.activeScans.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(1, scanner.activeScans.size)
    }

    @Test
    fun connectDiscoversEnablesNotifyThenTheDeviceAuthorizationRefusalClosesTheLink() {
        registerBehindTheGate()
        invoke("connectAuto", "R1", MAC)
        val gatt = gatt()
        shadowOf(gatt).addDiscoverableService(ringService)
        shadowOf(gatt).allowCharacteristicNotification(readChar)
        shadowOf(gatt).notifyConnection(MAC)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
            readChar.getDescriptor(UUID.fromString(BleFlags.CLIENT_CONFIG_DESCRIPTOR_UUID)).value)
        await("device authorization") { called("onAuthDeviceResult").isNotEmpty() }
        await("link closed") { called("onConnectStateChanged").last() == listOf(0) }
        assertEquals(listOf(listOf(1), listOf(2), listOf(0)), called("onConnectStateChanged").distinct())
        assertTrue(shadowOf(gatt).isClosed)
        assertFalse(remote.isConnectBt)
        remote.disconnectBt(true)
        assertNull(remote.connectedDevice)
    }

    @Test
    fun eachCommandWritesItsFrameAndItsReplyFiresItsCallback() {
        linkPastTheGate()
        assertTrue(remote.isConnectBt)
        assertEquals(0x02, sent(0x02) { setUserInfo() }[0].toInt())
        ringSends(frame(0x02)); assertEquals(listOf(1), called("onSetUserInfo").last())
        sent(0x0C) { deviceInfo }
        ringSends(frame(0x0C, 0x64, 0x00, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF, 0x01, 0x02, 0x03, 0x04))
        assertEquals(listOf(100, "AABBCCDDEEFF", "0201", "0403", 0), called("onGetDeviceInfo").last())
        sent(0x0B) { deviceBatery }
        ringSends(frame(0x0B, 0x01, 0x55)); assertEquals(listOf(1, 0x55), called("onGetDeviceBatery").last())
        sent(0x03) { curSportData }
        ringSends(frame(0x03, 0x00, 0x00, 0x00, 0x00, 0x10, 0x27))
        assertEquals(10000, called("onGetCurSportData").last()[2])
        assertEquals(0x10, sent(0x10) { getDataByDay(1, 2) }[0].toInt())
        ringSends(frame(0x10, 0x3C, 0x00, 0x00, 0x00, 0x05))
        assertEquals(listOf<Any>(1, 60L, 5, 0), called("onGetDataByDay").first())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(1, called("onGetDataByDayEnd").last()[0])
        assertEquals(0x3C, sent(0x14) { setHeartRateMode(true, 60, 0) }[1].toInt())
        ringSends(frame(0x14, 0x00, 0x00, 0x00, 0x00, 0x48)); assertEquals(0x48, called("onGetSenserData").last()[2])
        sent(0x23) { setBloodPressureMode(true) }
        ringSends(frame(0x23)); assertEquals(listOf(1), called("onSetBloodPressureMode").last())
        assertEquals(15, sent(0x19) { setAutoHeartMode(true, 0, 0, 23, 59, 15, 2) }[6].toInt())
        ringSends(frame(0x19)); assertEquals(listOf(1), called("setAutoHeartMode").last())
        sent(0x07) { setPhontMode(true) }
        ringSends(frame(0x07)); assertEquals(listOf(1), called("onSetPhontMode").last())
        assertEquals(0x12, sent(0x0E) { setDeviceMode(4) }[1].toInt())
        ringSends(frame(0x0E)); assertEquals(listOf(1), called("onSetDeviceMode").last())
        sent(0x01) { setDeviceTime() }
        ringSends(frame(0x01)); assertEquals(listOf(1), called("onSetDeviceTime").last())
        assertEquals('A'.code, sent(0x48) { setAppId("A1B2") }[1].toInt())
        sent(0x1B) { setDeviceInfo() }
        ringSends(frame(0x1B)); assertEquals(listOf(1), called("onSetDeviceInfo").last())
        ringSends(frame(0x4D, 0x06, 0x01, 0x02, 'O'.code, 'K'.code)); assertEquals(listOf(1, "OK"), called("onNotifySmsRspSend").last())
    }

    @Test
    fun otaInfoComesFromTheServerAndTheFirmwareGoesToTheRingInPackets() {
        val firmware = KeepfitRing.serveFirmwareFor(cloud, "02010000")
        linkPastTheGate()
        sent(0x0C) { getOtaInfo(false) }
        ringSends(frame(0x0C, 0x64, 0x00, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF, 0x01, 0x02))
        await("onGetOtaInfo") { called("onGetOtaInfo").isNotEmpty() }
        val info = called("onGetOtaInfo").single()
        assertEquals(true, info[0])
        val path = info[2] as String
        await("firmware download") { File(path).isFile && File(path).length() == 600L }

        assertEquals(0, remote.startFileOta(1, path))
        assertEquals(1, sent(0x35) { }[1].toInt())
        val ota = KeepfitRing.field("ota").get(service()) as Ota
        // the device also holds the service's own link; the transfer's is the next one opened
        val gatts = shadowOf(ota.device).bluetoothGatts
        val before = gatts.size
        // the transfer gives its link 5 s of wall clock from ACTION_OTA_START on: run the delayed
        // start (3 s) alone, and open the link before that broadcast is delivered
        val looper = shadowOf(Looper.getMainLooper())
        while (!called("onGetOtaUpdate").contains(listOf(4, 0))) {
            check(looper.nextScheduledTaskTime != Duration.ZERO) { "no transfer start" }
            looper.runOneTask()
        }
        await("transfer link", idle = false) { gatts.size > before }
        val otaGatt = gatts[before]
        shadowOf(otaGatt).addDiscoverableService(ringService)
        shadowOf(otaGatt).notifyConnection(MAC)
        await("transfer done") { called("onGetOtaUpdate").contains(listOf(5, 100)) }
        assertEquals(listOf(listOf(4, 0), listOf(3, 100)), called("onGetOtaUpdate").take(2))
        assertTrue(called("onGetOtaUpdate").contains(listOf(4, 100)))
        assertArrayEquals(firmware.copyOfRange(480, 600), shadowOf(otaGatt).latestWrittenBytes)
    }

    // ---- rules ------------------------------------------------------------------------------

    @Test
    fun anOtaUpgradeReportsTheDownloadStagesThenPutsTheRingInUpdateMode() {
        KeepfitRing.serveFirmwareFor(cloud, "02010000")
        linkPastTheGate()
        remote.getOtaInfo(true)
        ringSends(frame(0x0C, 0x64, 0x00, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF, 0x01, 0x02))
        assertEquals(1, sent(0x35) { }[1].toInt())
        assertEquals(listOf(1, 0), called("onGetOtaUpdate").first())
        assertTrue(called("onGetOtaUpdate").contains(listOf(1, 100)))
    }

    @Test
    fun anAdvertWithoutTheBandsManufacturerDataIsNotReported() {
        registerBehindTheGate()
        scanFinds(KeepfitRing.advert("R1", "05 FF 4C 00 01 02"))
        assertTrue(called("onScanCallback").isEmpty())
    }

    @Test
    fun deviceInfoReportsWhetherItsCrcMatches() {
        linkPastTheGate()
        val body = listOf(0x64, 0x00, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF, 0x01, 0x02, 0x03, 0x04, 0x00, 0x00, 0x00)
        val crc = util.CrcUtil.calculate(1247391573L, body.map { it.toLong() }.toLongArray())
        val good = body + listOf(crc and 0xFF, (crc shr 8) and 0xFF, (crc shr 16) and 0xFF, (crc shr 24) and 0xFF).map { it.toInt() }
        ringSends(frame(0x0C, *good.toIntArray()))
        ringSends(frame(0x0C, *body.toIntArray(), 1, 2, 3, 4))
        assertEquals(listOf(1, 0), called("onGetDeviceInfo").map { it[4] })
    }

    @Test
    fun heartRateHistoryEndsOnlyWithTheLastPacketOfTheLastBlock() {
        linkPastTheGate()
        val samples = intArrayOf(60, 61, 62, 63, 64, 65, 70, 70, 70, 70, 70, 70)
        ringSends(frame(0x16, 0xF0, 0, 0, 0, 0, 0x01, 0x00))
        ringSends(frame(0x16, 0xAA, 0x01, 0, 0, 0, 0, 0x02, 0x00))
        ringSends(frame(0x16, 0xA0, 0x3C, 0, 0, 0, 0x00, 0x00, *samples))
        assertTrue(called("onGetDataByDayEnd").isEmpty())
        ringSends(frame(0x16, 0xA0, 0xB4, 0, 0, 0, 0x01, 0x00, *samples))
        assertEquals(listOf<Any>(3, 60L, 0, 63), called("onGetDataByDay").first())
        assertEquals(listOf<Any>(3, 240L, 0, 70), called("onGetDataByDay").last())
        assertEquals(listOf<Any>(3, 240L), called("onGetDataByDayEnd").single())
    }

    @Test
    fun aReplyShorterThanTwentyBytesIsDropped() {
        linkPastTheGate()
        ringSends("02 00 00")
        assertTrue(called("onSetUserInfo").isEmpty())
    }

    @Test
    fun commandsWhileTheLinkIsDownAreDropped() {
        registerBehindTheGate()
        remote.setUserInfo()
        linkPastTheGate()
        remote.getDeviceBatery()
        await("battery frame") { written().isNotEmpty() }
        assertEquals(listOf(0x0B.toByte()), written().map { it[0] })
    }

    @Test
    fun aRingOutsideTheMacListOfAnIndividualUpdateGetsNoUpdate() {
        File(cloud, "apps/smartband/fwupdater/en/06050000/update.json").apply { parentFile!!.mkdirs() }.writeText(
            """{"updateInfo":{"updateMode":"individual","macList":["000000000001-000000000010"],"versionCode":"000000000101",""" +
                """"expire":24,"md5":"0","fwUrl":"http://127.0.0.1:${KeepfitCloud.PORT}/fw/none.bin"}}""")
        linkPastTheGate()
        remote.getOtaInfo(false)
        ringSends(frame(0x0C, 0x63, 0x00, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF, 0x05, 0x06))
        await("onGetOtaInfo") { called("onGetOtaInfo").isNotEmpty() }
        assertEquals(false, called("onGetOtaInfo").single()[0])
    }

    private companion object {
        const val MAC = "C0:11:22:33:44:55"
    }
}
