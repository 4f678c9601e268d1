package com.mivarex.gswellness.hardware.composer.huadu

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import ble.BleFlags
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService
import com.meltelio.sdk.ble.keepfit.service.KeepfitRing
import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.hardware.composer.control.HwPersistence
import com.mivarex.gswellness.hardware.composer.huadu.adapter.HDServiceCallbackAdapter
import com.mivarex.gswellness.hardware.composer.huadu.diagnosis.HrRecordSyncTask
import com.mivarex.gswellness.hardware.composer.huadu.diagnosis.SleepRecordSyncTask
import com.mivarex.gswellness.ring.Dart
import keepfit.cloud.KeepfitCloud
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration
import java.util.UUID

/**
 * The "huadu" vendor through the program's join: MainActivity started, calls on channel
 * "hardware_composer", HDBleService bound as Android binds it, the vendor cloud stand-in refusing
 * the SDK licence and the device authorization. Tests past those gates drive the service's own
 * connect and scan code directly, as its own tests do; the ring is played through Robolectric's
 * Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner::class)
class HuaDuSDKImplTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val cloud: File = KeepfitCloud.start(File("target/keepfit-cloud"))
    private lateinit var ble: ServiceController<HDBleService>
    private lateinit var dart: Dart
    private val ringService = KeepfitRing.gattService()
    private val readChar = ringService.getCharacteristic(UUID.fromString(BleFlags.READ_UUID))

    @Before
    fun startTheApp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // each test is a fresh process: no vendor chosen, no sync done yet
        HwDispatcher.instance().deInitSDK()
        SleepRecordSyncTask.lastCompletedTime = 0
        HrRecordSyncTask.lastCompletedTime = 0
        HuaDuSDKImpl.IS_REQUEST_BOND_BT = false
        // Android creates the bound service when the app binds it
        ble = Robolectric.buildService(HDBleService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, HDBleService::class.java), ble.get().onBind(Intent()))
        dart = Dart()
    }

    @After
    fun stop() {
        ble.destroy()
        assertTrue("the app never wrote the frames ${answers.map { it.first }} the ring waited to answer; written: ${written()}",
            answers.isEmpty())
    }

    // ---- helpers ----------------------------------------------------------------------------

    private fun call(method: String, args: Any? = null, waitMs: Long = 30_000) = dart.call(CHANNEL, method, args, waitMs) { serve() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            serve()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; Dart got ${dart.received.map { it.method }}" }
            Thread.sleep(20)
        }
    }

    private fun field(name: String) = KeepfitRing.field(name)

    private fun invoke(name: String, vararg args: Any?) = KeepfitRing.invoke(ble.get(), name, *args)

    private fun gatt() = KeepfitRing.gatt(ble.get())

    /** initSdk, then the licence server's refusal reaching the service. */
    private fun initialized() {
        assertEquals(0, call("initSdk", mapOf("vendor" to "huadu")))
        await("the licence refusal") { field("authResult").getInt(ble.get()) != 200 }
    }

    /** Past the gates: the service's own connect code up to the link being ready for commands. */
    private fun connectedPastTheGate() {
        initialized()
        assertEquals(true, call("connect", mapOf("deviceName" to "R1", "macAddress" to MAC)))
        linkUp()
    }

    private fun linkUp() {
        KeepfitRing.linkUp(ble.get(), MAC, ringService)
        idle()
    }

    /** The ring notifies a reply frame on its read characteristic. */
    private fun ringSends(vararg bytes: Int) {
        readChar.value = frame(*bytes)
        shadowOf(gatt()).gattCallback.onCharacteristicChanged(gatt(), readChar)
        idle()
    }

    /** The answers the ring owes: opcode, how many such frames were written before, the reply. */
    private val answers = mutableListOf<Triple<String, Int, IntArray>>()

    /** The ring answers the next frame the app writes with that opcode, once it is written (see [serve]). */
    private fun ringAnswers(opcode: String, vararg bytes: Int) {
        answers += Triple(opcode, written().count { it.startsWith("$opcode ") }, bytes)
    }

    /** Runs the main looper and sends each answer whose frame the app has written since it was set. */
    private fun serve() {
        idle()
        answers.filter { (opcode, before) -> written().count { it.startsWith("$opcode ") } > before }.forEach {
            answers -= it
            ringSends(*it.third)
        }
    }

    private fun frame(vararg bytes: Int) = ByteArray(20).also { bytes.forEachIndexed { i, b -> it[i] = b.toByte() } }

    /** The frames written to the ring, as the app logs them: "01 02 …". */
    private fun written() = ShadowLog.getLogsForTag("HDServiceCallbackImpl").map { it.msg }
        .filter { it.startsWith("onCharacteristicWrite") }.map { it.substringAfterLast(", ").trim(' ', ']') }

    private fun awaitFrame(opcode: String): String {
        await("frame $opcode") { written().any { it.startsWith("$opcode ") } }
        return written().last { it.startsWith("$opcode ") }
    }

    /** The events Dart got under method, each JSON argument parsed. */
    private fun events(method: String) = dart.received.filter { it.method == method }.map { JSONObject(it.arguments as String) }

    private fun awaitEvent(method: String): JSONObject {
        await(method) { events(method).isNotEmpty() }
        return events(method).last()
    }

    // ---- jobs -------------------------------------------------------------------------------

    @Test
    fun initSdkBindsTheServiceAndASecondCallFindsItInitialized() {
        assertEquals(0, call("initSdk", mapOf("vendor" to "huadu")))
        assertEquals(0, call("initSdk", mapOf("vendor" to "huadu")))
    }

    @Test
    fun fromTheStartTheRefusedLicenceLetsNoScanOrConnectionThrough() {
        initialized()
        assertEquals("(no reply)", call("startScan", mapOf("scanMode" to 0), 200))
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).activeScans.isEmpty())
        // the refusal code is not looked at: the call went out
        assertEquals(true, call("connect", mapOf("deviceName" to "R1", "macAddress" to MAC)))
        assertEquals(null, field("bluetoothGatt").get(ble.get()))
    }

    @Test
    fun aScannedRingTheLinkStatesAndTheBondReachTheirCallers() {
        initialized()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).addScanResult(ScanResult(device,
            ScanRecord.parseFromBytes(KeepfitRing.advert("R1", "13 FF 4A 59 00 00 00 00 00 00 34 12 78 56 BC 9A F0 DE 07 00")), -60, 0L))
        invoke("scanLeDevice", true)
        val found = awaitEvent("onScanNotification")
        assertEquals(listOf("R1", MAC, -60), listOf(found["deviceName"], found["macAddress"], found["rssi"]))
        assertEquals("(no reply)", call("stopScan", waitMs = 200))

        assertEquals(true, call("checkDevicePaired", mapOf("macAddress" to MAC)))
        assertEquals(true, call("pairingDevice", mapOf("macAddress" to MAC)))
        assertEquals(true, call("connect", mapOf("deviceName" to "R1", "macAddress" to MAC)))
        linkUp()
        assertEquals(-1, awaitEvent("onDeviceStateChanged").getInt("connectState"))
        // on connect the ring gets the time, the app id and the default 15 minute HR interval
        awaitFrame("01")
        awaitFrame("48")
        assertEquals("0F", awaitFrame("19").split(" ")[6])

        shadowOf(device).setCreatedBond(true)
        assertEquals(true, call("boundDevice", mapOf("macAddress" to MAC)))
        assertEquals("(no reply)", call("removeBoundDevice", mapOf("macAddress" to MAC), 200))
        assertEquals(false, device.createBond())
        // the ring asks for the classic bond to its address, sent without colons
        ringSends(0x45, 0x00, 0x01, 0x00, 0xC0, 0x11, 0x22, 0x33, 0x44, 0x55)
        val bond = shadowOf(app).broadcastIntents.last { it.action == "demoACTION_NOTIFY_CLASSIC_BT_CREATE_BOND" }
        assertEquals(MAC, bond.getParcelableExtra("device", BluetoothDevice::class.java)!!.address)
        assertEquals(true, call("disconnect", mapOf("deviceName" to "R1", "macAddress" to MAC)))
        await("disconnected") { events("onDeviceStateChanged").last().getInt("connectState") == -3 }
    }

    @Test
    fun deviceInfoStateProfileAndHrIntervalGoToTheRingAndBack() {
        connectedPastTheGate()
        ringAnswers("0C", 0x0C, 0x64, 0x00, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF, 0x01, 0x02, 0x03, 0x04)
        val info = JSONObject(call("syncDeviceInfo") as String)
        assertEquals(listOf("100", "AABBCCDDEEFF", "0201", "0403"),
            listOf(info["firmwareVersion"], info["macAddress"], info["vendorCode"], info["productCode"]))
        assertEquals(-1, JSONObject(call("syncDeviceState") as String).getInt("connectState"))
        ringAnswers("02", 0x02)
        assertEquals(true, call("setUserProfile", mapOf("height" to 180, "weight" to 75, "gender" to 1, "age" to 30)))
        assertEquals(true, call("setHrMonitorTime", mapOf("seconds" to 61)))
        await("interval 2") { written().last { it.startsWith("19 ") }.split(" ")[6] == "02" }
    }

    @Test
    fun sleepStepsAndHeartRateComeFromTheRingsDayFrames() {
        connectedPastTheGate()
        assertEquals(true, call("syncSleepRecord", mapOf("lastSyncTime" to System.currentTimeMillis())))
        awaitFrame("10")
        ringSends(0x10, 0x3C, 0, 0, 0, 0x05, 0x00, 0x07)
        ringSends(0x11, 0x78, 0, 0, 0, 0x02, 0x03)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        val steps = awaitEvent("huadu_onSyncStepRecord").getJSONArray("record")
        assertEquals("[{\"timestamp\":60000,\"step\":5},{\"timestamp\":180000,\"step\":7}]", steps.toString())
        val sleep = awaitEvent("huadu_onSyncSleepRecord")
        assertEquals(120000L, sleep.getLong("dateTime"))
        assertEquals(15, sleep.getJSONArray("record").length())
        assertEquals(3, sleep.getJSONArray("record").getJSONObject(1).getInt("quality"))

        assertEquals(true, call("syncHrRecord", mapOf("lastSyncTime" to System.currentTimeMillis())))
        awaitFrame("16")
        // each A0 frame holds two minutes of six samples; a minute without a reading is left out
        val samples = intArrayOf(0, 0, 0, 0, 0, 0, 70, 70, 70, 70, 70, 70)
        ringSends(0x16, 0xF0, 0, 0, 0, 0, 0x01, 0x00)
        ringSends(0x16, 0xAA, 0x01, 0, 0, 0, 0, 0x01, 0x00)
        ringSends(0x16, 0xA0, 0x3C, 0, 0, 0, 0x00, 0x00, *samples)
        val hr = awaitEvent("huadu_onSyncHrRecord").getJSONArray("record")
        assertEquals("[{\"timestamp\":120000,\"heartrate\":70}]", hr.toString())
        // a second sync within five minutes of the last one gets an empty list at once
        assertEquals(true, call("syncHrRecord", mapOf("lastSyncTime" to 5L)))
        await("refused sync") { events("huadu_onSyncHrRecord").last().getLong("dateTime") == 5L }
        assertEquals(0, events("huadu_onSyncHrRecord").last().getJSONArray("record").length())

        assertEquals(null, call("syncSportRecord", mapOf("lastSyncTime" to 0)))
        assertEquals(true, call("syncTempRecord"))
        assertEquals(true, call("syncHrvRecord"))
        assertEquals(true, call("syncNapRecord"))
        assertEquals(0.0, call("syncBreathRate"))
    }

    @Test
    fun trainingMeasuresTheMeanOfTheRingsReadings() {
        connectedPastTheGate()
        assertEquals(true, call("startTraining", mapOf("type" to 1)))
        assertEquals("3C", awaitFrame("14").split(" ")[1])
        ringSends(0x14, 0x64, 0, 0, 0, 70)
        ringSends(0x14, 0x65, 0, 0, 0, 80)
        ringSends(0x27)
        val hr = awaitEvent("trainingResultNotification")
        assertEquals(listOf(0, 1, 75.0), listOf(hr["code"], hr["type"], hr["value"]))

        assertEquals(true, call("startTraining", mapOf("type" to 2)))
        awaitFrame("23")
        ringSends(0x24, 0, 0, 0, 97)
        ringSends(0x24, 0, 0, 0, 95)
        ringSends(0x28)
        await("spo2 result") { events("trainingResultNotification").size == 2 }
        val spo2 = events("trainingResultNotification").last()
        assertEquals(listOf(0, 2, 96.0), listOf(spo2["code"], spo2["type"], spo2["value"]))
    }

    @Test
    fun aSportSessionReportsItsProgressAndItsRecord() {
        connectedPastTheGate()
        assertEquals(false, call("sportPause"))
        // no sport yet: one may start, and there is none to reset
        assertEquals(true, call("checkSportStatus"))
        assertEquals(false, call("resetSportStatus"))
        // the id is the start time (ms); the ring counts from 60 s after it
        assertEquals(true, call("sportStart", mapOf<String, Any>("sportType" to 1, "sportId" to 1_700_000_000_000L)))
        assertEquals(false, call("checkSportStatus"))
        ringSends(0x03, 0x3C, 0xF1, 0x53, 0x65, 100, 0, 0, 0, 10)
        ringSends(0x03, 0x41, 0xF1, 0x53, 0x65, 130, 0, 0, 0, 12)
        val detail = awaitEvent("activeSportDataNotification")
        assertEquals(listOf(65000, 30), listOf(detail["time"], detail["step"]))
        assertEquals(true, call("sportPause"))
        assertEquals(false, call("checkSportStatus"))
        assertEquals(true, call("sportResume"))
        assertEquals(true, call("sportStop"))
        val record = awaitEvent("activeSportRecordNotification")
        assertEquals(listOf(1, 30), listOf(record["sportType"], record["steps"]))
        assertEquals(true, call("checkSportStatus"))

        // a sport left running is reset: stopped with its record, the ring's sport heart rate off
        assertEquals(true, call("sportStart", mapOf<String, Any>("sportType" to 2, "sportId" to 1_700_000_100_000L)))
        val heartRateOff = written().count { it.startsWith("15 ") }
        assertEquals(true, call("resetSportStatus"))
        await("the reset sport's record") { events("activeSportRecordNotification").size == 2 }
        val reset = events("activeSportRecordNotification").last()
        assertEquals(listOf<Any>(2, 1_700_000_100_000L), listOf(reset["sportType"], reset.getLong("sportId")))
        await("heart rate off") { written().count { it.startsWith("15 ") } > heartRateOff }
        assertEquals(true, call("checkSportStatus"))
    }

    @Test
    fun resetRebootAndTouchSettingsGoToTheRing() {
        connectedPastTheGate()
        assertEquals(true, call("reboot"))
        assertTrue(awaitFrame("0E").startsWith("0E 12 34 56 78 9A BC DE F0"))
        assertEquals(true, call("factoryReset"))
        await("factory mode") { written().last { it.startsWith("0E ") }.startsWith("0E 12 34 12 34 12 34 12 34") }
        assertEquals(-3, events("onDeviceStateChanged").last().getInt("connectState"))
        assertEquals(null, HwPersistence.instance().decodeString("connect_device_mac"))

        assertEquals("{\"touchSwitch\":-1,\"touchMode\":0}", call("getTouchState"))
        ringAnswers("07", 0x07)
        assertEquals(true, call("setTouchState", mapOf("touchSwitch" to 1, "touchMode" to 2)))
        assertEquals(true, call("setTouchState", mapOf("touchSwitch" to 1, "touchMode" to 3)))
        awaitFrame("1B")
        assertEquals(false, call("setTouchState", mapOf("touchSwitch" to 1, "touchMode" to 1)))
        assertEquals(-1, call("fetchTouchWorkingState"))
        assertEquals(false, call("updateTouchWorkingState", mapOf("touchWorkingState" to 1)))
        assertEquals("{\"opMode\":0}", call("getTouchVideoOpMode"))
        assertEquals(false, call("setTouchVideoOpMode", mapOf("opMode" to 1)))
    }

    @Test
    fun anOtaCheckOffersTheServersFirmwareAndAnUpgradeReportsItsProgress() {
        KeepfitRing.serveFirmwareFor(cloud, "02010000")
        connectedPastTheGate()
        ringAnswers("0C", 0x0C, 0x64, 0x00, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF, 0x01, 0x02)
        assertEquals(true, call("otaCheck"))
        val offer = awaitEvent("otaUpgradeNotification")
        assertEquals(listOf(true, "0101"), listOf(offer["needUpdate"], offer["version"]))
        // the check also fetches the firmware ahead; an upgrade asked before that fetch ends would
        // start from it and drop its own device info request, so the upgrade waits for it and its
        // answer on the main looper
        await("the check's downloads") {
            Thread.getAllStackTraces().values.none { trace -> trace.any { it.className == "util.HttpUtil2" } }
        }
        idle()

        ringAnswers("0C", 0x0C, 0x64, 0x00, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF, 0x01, 0x02)
        assertEquals("(no reply)", call("otaUpgrade", mapOf("mode" to 0, "filePath" to "fw.bin"), 200))
        await("download done") { events("otaProgressNotification").any { it["step"] == 1 && it["progress"] == 100 } }
        await("update mode") { written().any { it.startsWith("35 01") } }
        assertEquals(1, events("otaUpgradeNotification").size)
        // the link dropping mid-upgrade fails the step under way
        invoke("notifyConnectState", 0, false)
        await("failed step") { events("otaProgressNotification").last().let { it["step"] == 1 && it["progress"] == -1 } }
    }

    // ---- rules ------------------------------------------------------------------------------

    @Test
    fun initSdkAnswersMinusOneWhenTheLicenceRefusalAlreadyStands() {
        val earlierClient = IRemoteService.Stub.asInterface(ble.get().onBind(Intent()))
        earlierClient.registerCallback(object : HDServiceCallbackAdapter() {})
        await("the licence refusal") { field("authResult").getInt(ble.get()) != 200 }
        assertEquals(-1, call("initSdk", mapOf("vendor" to "huadu")))
    }

    @Test
    fun aSleepSyncAsksEachDayFromTheLastSyncDownToToday() {
        connectedPastTheGate()
        assertEquals(true, call("syncSleepRecord", mapOf("lastSyncTime" to System.currentTimeMillis() - 2 * 86_400_000L)))
        for (day in listOf("02", "01", "00")) {
            await("day $day") { written().lastOrNull { it.startsWith("10 ") }?.split(" ")?.get(1) == day }
            ringSends(0x10, 0x3C, 0, 0, 0, 0x05)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        }
        assertEquals(listOf("02", "01", "00"), written().filter { it.startsWith("10 ") }.map { it.split(" ")[1] })
        assertEquals(3, events("huadu_onSyncStepRecord").size)
    }

    @Test
    fun recordSyncsAreRefusedDuringAnOta() {
        initialized()
        call("otaUpgrade", mapOf("mode" to 0, "filePath" to "fw.bin"), 200)
        assertEquals(true, call("syncHrRecord", mapOf("lastSyncTime" to 7L)))
        val refused = awaitEvent("huadu_onSyncHrRecord")
        assertEquals(listOf<Any>(7L, 0), listOf(refused.getLong("dateTime"), refused.getJSONArray("record").length()))
        assertTrue(written().none { it.startsWith("16 ") })
    }

    @Test
    fun trainingFailsWithTheRingAwayForAnUnknownTypeAndWhenTheLinkDrops() {
        initialized()
        assertEquals(false, call("startTraining", mapOf("type" to 1)))
        assertEquals(-1, awaitEvent("trainingResultNotification").getInt("code"))
        linkUp()
        assertEquals(false, call("startTraining", mapOf("type" to 5)))
        await("unknown type") { events("trainingResultNotification").last().getInt("code") == -3 }
        assertEquals(true, call("startTraining", mapOf("type" to 1)))
        ringSends(0x14, 0x64, 0, 0, 0, 70)
        invoke("notifyConnectState", 0, false)
        await("link dropped") { events("trainingResultNotification").size == 3 }
        assertEquals(listOf(-1, 1, 0.0), events("trainingResultNotification").last().let { listOf(it["code"], it["type"], it["value"]) })
    }

    @Test
    fun anHrIntervalSetWhileTheRingIsAwayIsSentOnTheNextConnect() {
        initialized()
        assertEquals(false, call("setHrMonitorTime", mapOf("seconds" to 300)))
        linkUp()
        assertEquals("05", awaitFrame("19").split(" ")[6])
    }



    private companion object {
        const val CHANNEL = "hardware_composer"
        const val MAC = "C0:11:22:33:44:55"
    }
}
