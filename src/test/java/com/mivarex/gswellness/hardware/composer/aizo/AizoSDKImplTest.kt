package com.mivarex.gswellness.hardware.composer.aizo

import com.mivarex.gswellness.hardware.composer.base.IHwSDK
import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.hardware.composer.control.HwPersistence
import com.mivarex.gswellness.ring.Dart
import org.json.JSONObject
import org.junit.After
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import android.text.format.DateUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import cloud.AuthServer
import cloud.LoopbackHttpsServer
import cloud.OtaQueryServer
import host.RingHost
import com.obdevex.ringsdk.bean.RiskLevel
import com.obdevex.ringsdk.bloodglu.BloodGluManager
import com.obdevex.ringsdk.callback.BloodGluMeasureCallback
import com.obdevex.ringsdk.bean.EmotionModel
import com.obdevex.ringsdk.callback.EmotionDataCallback
import com.obdevex.ringsdk.emotion.EmotionIntervalHelper
import com.obdevex.ringsdk.getEmotion
import com.obdevex.be.algorithm.HealthScore
import com.obdevex.ringsdk.bean.HealthRecord
import com.obdevex.ringsdk.bean.SleepRecord
import com.obdevex.ringsdk.bean.SportRecord
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.calcuHealthAssessment
import com.obdevex.ringsdk.callback.HealthScoreCallback
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.bean.ECGData
import com.obdevex.ringsdk.ecg.ECGCallback
import com.obdevex.ringsdk.ecg.ECGManager
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.bean.AlarmModel
import com.obdevex.ringsdk.callback.VibrateAlarmsCallback
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import java.io.File
import javax.net.ssl.SSLContext
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The "aizo" vendor through the program's join: MainActivity started, calls on channel
 * "hardware_composer"; the ring is played on Robolectric's Bluetooth shadows. Tests of the SDK's
 * own calls, which no channel method reaches, call it directly.
 */
@RunWith(RobolectricTestRunner::class)
class AizoSDKImplTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dart: Dart
    private val events get() = dart.received.map { "${it.method} ${it.arguments}" }
    private lateinit var ring: AizoRing
    private lateinit var sdk: IHwSDK

    @Before
    fun startTheAppAndInitAizo() {
        ring = AizoRing()
        dart = Dart()
        assertEquals(0, call("initSdk", mapOf("vendor" to "aizo")))
        sdk = HwDispatcher.instance().getSDK()
    }

    /** A call on "hardware_composer" as Dart makes it; the ring is served until the reply, or for waitMs. */
    private fun call(method: String, args: Any? = null, waitMs: Long = 5_000) =
        dart.call("hardware_composer", method, args, waitMs) { ring.serve() }

    @After
    fun ringGoesAway() {
        ring.call { sdk.disconnect("", ring.mac) }
        // Android answers a disconnect with the state change; the shadows leave that to the host
        if (shadowOf(ring.device).bluetoothGatts.isNotEmpty()) ring.dropConnection()
        ring.run(20)
    }

    private fun connect() {
        ring.replies["100101"] = listOf("2001" + "RTL8762|CUST|R1|1.0.2|r1|B1|SN123|x|ui1".asciiHex())
        ring.replies["3901"] = listOf("39015001")
        ring.replies["8119"] = listOf("812901")
        ring.replies["3333"] = listOf("3333" + "00000FA0" + "00002710" + "000493E0")
        assertEquals(true, call("connect", mapOf("deviceName" to "Aizo Ring", "macAddress" to ring.mac)))
        ring.acceptConnection()
        ring.runUntil { "81190078" in ring.written }
        ring.run(20)
    }

    @Test
    fun connectReportsTheRingAndSetsItUp() {
        connect()
        assertTrue(events.first(), events.first().startsWith("onDeviceStateChanged"))
        assertTrue(ring.written.toString(), ring.written.containsAll(listOf("3901", "81190078")))
        assertEquals("""{"connectState":1,"batteryLevel":80,"connectCode":-2}""", call("syncDeviceState"))
        val info = JSONObject(call("syncDeviceInfo") as String)
        assertEquals(listOf("1.0.2", ring.mac), listOf(info["firmwareVersion"], info["macAddress"]))
    }

    @Test
    fun scanReportsEachRingFoundAndDisconnectReportsTheState() {
        val scanner = shadowOf(ring.adapter.bluetoothLeScanner)
        call("startScan", mapOf("scanMode" to 0), 0)
        ring.runUntil { scanner.scanCallbacks.isNotEmpty() }
        shadowOf(ring.device).setName("Aizo Ring")
        scanner.scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(ring.device, null, -60, 0L))
        call("stopScan", waitMs = 0)
        ring.runUntil { scanner.scanCallbacks.isEmpty() }
        assertEquals("""onScanNotification {"deviceName":"Aizo Ring","macAddress":"${ring.mac}","rssi":-60}""", events.single())
        assertTrue(scanner.scanCallbacks.isEmpty())

        connect()
        ring.dropConnection()
        assertEquals("""onDeviceStateChanged {"connectState":-3,"batteryLevel":0,"connectCode":-7}""", events.last { !it.startsWith("onSportDataUpdate") })
    }

    @Test
    fun pairingFollowsTheBondState() {
        assertEquals(false, call("checkDevicePaired", mapOf("macAddress" to ring.mac)))
        // the rings as the run plays them, which take the bond request: the one found first too
        RingHost.ring("Aizo Ring", ring.mac, "")
        RingHost.ring("Aizo P8", "C0:11:22:33:44:66", "")
        assertEquals(true, call("pairingDevice", mapOf("macAddress" to ring.mac)))
        assertEquals(true, call("checkDevicePaired", mapOf("macAddress" to ring.mac)))
        assertEquals(true, call("boundDevice", mapOf("macAddress" to ring.mac)))
        assertEquals(true, call("pairingDevice", mapOf("macAddress" to "C0:11:22:33:44:66")))
    }

    @Test
    fun stepsComeFromTheRing() {
        connect()
        val data = JSONObject(call("syncSportRecord", mapOf("lastSyncTime" to 0)) as String)
        assertEquals(listOf(4000, 3000, 100), listOf(data["step"], data["distance"], data["calorie"]))
    }

    @Test
    fun sleepAndHealthRecordsGoToDartPerDay() {
        connect()
        ring.replies["CC70"] = listOf("CC70" + "07EA0C110000" + "0000" + "01E0" + "02")
        ring.replies["CC61"] = listOf("CC61" + "07EA0C110000" + "003C" + "48" + "62" + "28" + "0E60" + "10", "CC61" + "07EA0C110000")
        // a last sync yesterday asks for two days, each sent to Dart under its own day
        val yesterday = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS
        fun bothDays(method: String): List<String> {
            ring.runUntil { events.count { it.startsWith(method) } == 2 }
            val sent = events.filter { it.startsWith(method) }
            assertEquals(sent.toString(), listOf(DateUtils.DAY_IN_MILLIS),
                sent.map { JSONObject(it.substringAfter(' ')).getLong("dateTime") }.zipWithNext { a, b -> b - a })
            return sent
        }
        assertEquals(true, call("syncSleepRecord", mapOf("lastSyncTime" to yesterday)))
        for (sleep in bothDays("aizo_onSyncSleepRecord")) {
            assertTrue(sleep, sleep.contains("\"endTime\":" + (day + 480 * 60_000L)) && sleep.contains("\"state\":2"))
        }
        assertEquals(true, call("syncHrRecord", mapOf("lastSyncTime" to yesterday)))
        for (health in bothDays("aizo_onSyncHealthRecord")) {
            assertTrue(health, health.contains("\"hr\":72,\"bo\":98,\"hrv\":40,\"temp\":36.8"))
        }
    }

    @Test
    fun trainingSendsTheMeasuredValueAndTheFailedTemperature() {
        connect()
        ring.replies["31510101"] = listOf("315101", "315201010048")
        ring.replies["31510601"] = listOf("315106", "315206000000")
        assertEquals(true, call("startTraining", mapOf("type" to 1)))
        ring.runUntil { events.any { it.startsWith("trainingResult") } }
        assertEquals("""trainingResultNotification {"code":0,"type":1,"value":72.0}""", events.last { !it.startsWith("onSportDataUpdate") })
        assertEquals(true, call("startTraining", mapOf("type" to 3)))
        ring.runUntil { events.count { it.startsWith("trainingResult") } == 2 }
        assertEquals("""trainingResultNotification {"code":-4,"type":3,"value":0.0}""", events.last { !it.startsWith("onSportDataUpdate") })
    }

    @Test
    fun touchSettingsGoThroughTheRing() {
        connect()
        ring.replies.putAll(mapOf("8113" to listOf("81230102"), "811401" to listOf("812401"), "8117" to listOf("812703"),
            "811802" to listOf("812801"), "8116" to listOf("812602"), "811501" to listOf("812501")))
        assertEquals("""{"touchSwitch":1,"touchMode":2}""", call("getTouchState"))
        assertEquals(true, call("setTouchState", mapOf("touchSwitch" to 1, "touchMode" to 3)))
        assertEquals(3, call("fetchTouchWorkingState"))
        assertEquals(true, call("updateTouchWorkingState", mapOf("touchWorkingState" to 2)))
        assertEquals("""{"opMode":2}""", call("getTouchVideoOpMode"))
        assertEquals(true, call("setTouchVideoOpMode", mapOf("opMode" to 1)))
        assertTrue(ring.written.toString(), "81140103" in ring.written)
    }

    @Test
    fun factoryResetUnbindsAfterTheRingAgrees() {
        connect()
        ring.replies["100901"] = listOf("200901")
        assertEquals(true, call("factoryReset"))
        ring.run(50)
        assertEquals(1, events.count { it.startsWith("onDeviceStateChanged") && it.contains("-7") })
    }

    @Test
    fun otaSendsTheImageInPacketsWithProgress() {
        connect()
        val image = File(app.filesDir, "ring.bin").apply { writeBytes(ByteArray(200) { it.toByte() }) }
        ring.replies["F0010000"] = listOf("F011000001")
        ring.replies["F0010001"] = listOf("F011000101")
        call("otaUpgrade", mapOf("mode" to 1, "filePath" to image.path), 0)
        ring.runUntil { events.any { it.startsWith("otaProgressNotification {\"step\":5") } }
        assertEquals(ring.written.map { it.take(8) }.toString(), listOf(2 to 0, 4 to 50, 4 to 100, 5 to 100).map { """otaProgressNotification {"step":${it.first},"progress":${it.second}}""" },
            events.filter { it.startsWith("otaProgress") })
        // a missing image ends at Dart with its error (7, file empty) after the entry
        call("otaUpgrade", mapOf("mode" to 1, "filePath" to File(app.filesDir, "none.bin").path), 0)
        ring.runUntil { events.count { it.startsWith("otaProgress") } == 6 }
        assertEquals(listOf(2 to 0, 0 to 7).map { """otaProgressNotification {"step":${it.first},"progress":${it.second}}""" },
            events.filter { it.startsWith("otaProgress") }.drop(4))
    }

    @Test
    fun theStepJobUpdatesDartWhileTheAppIsInFront() {
        connect()
        ring.runUntil(8_000) { events.any { it.startsWith("onSportDataUpdate") } }
        assertTrue(events.toString(), events.any { it.startsWith("onSportDataUpdate") && it.contains("\"step\":4000,\"distance\":3000,\"calorie\":100") })
    }

    @Test
    fun aSportRunsFromStartToRecord() {
        connect()
        val at = "000000000000"
        ring.replies.putAll(mapOf("9501" to listOf("95110000$at"), "9502" to listOf("9512${at}01"),
            "9503" to listOf("9513${at}01"), "9504" to listOf("9514${at}01"), "9505" to listOf("9515${at}01"),
            "9646" to listOf("9646${at}0A01" + "0000003C" + "0064" + "0032" + "0096" + "0190" + "0384" + "A0" + "78"),
            "9507" to listOf("9517" + "07EA0C110800" + "00000E10" + "00000FA0" + "00C8" + "00000BB8" + "8C" + "AA" + "50")))
        assertEquals(true, call("checkSportStatus"))
        assertEquals(true, call("sportStart", mapOf("sportId" to day, "sportType" to 1)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        ring.runUntil { events.any { it.startsWith("activeSportDataNotification") } }
        assertTrue(events.toString(), events.any {
            it == "activeSportDataNotification {\"sportId\":$day,\"time\":${day + 60_000},\"step\":100,\"calorie\":5,\"dist\":150,\"pace\":400.0,\"speed\":9.0,\"cadence\":160,\"hr\":120}"
        })
        assertEquals(true, call("sportPause"))
        assertEquals(true, call("sportResume"))
        assertEquals(true, call("sportStop"))
        ring.runUntil { events.any { it.startsWith("activeSportRecordNotification") } }
        val record = events.last { it.startsWith("activeSportRecordNotification") }
        assertTrue(record, record.contains("\"sportType\":1,") && record.contains("\"duration\":3600,\"interval\":0,\"steps\":4000,\"calorie\":20,\"distance\":3000"))
    }

    @Test
    fun resetStopsTheSportTheRingReportsWithItsOwnType() {
        connect()
        ring.replies["9501"] = listOf("9511010A07EA0C110800")
        ring.replies["9506"] = listOf("9516000000000000" + "01")
        ring.replies["9507"] = listOf("9517" + "07EA0C110800" + "00000E10" + "00000FA0" + "00C8" + "00000BB8" + "8C" + "AA" + "50")
        assertEquals(false, call("checkSportStatus"))
        assertEquals(true, call("resetSportStatus"))
        assertTrue(ring.written.toString(), ring.written.any { it.startsWith("9506") && it.endsWith("0A") })
        // the record it delivers carries the app's type, as a record of a sport started here does
        ring.runUntil { events.any { it.startsWith("activeSportRecordNotification") } }
        assertTrue(events.toString(), events.last { it.startsWith("activeSportRecordNotification") }.contains("\"sportType\":1,"))
    }

    @Test
    fun userProfileGoesToTheRing() {
        connect()
        ring.replies["1201"] = listOf("121101")
        val birth = Calendar.getInstance().apply { add(Calendar.YEAR, -30); add(Calendar.DAY_OF_YEAR, -1) }.timeInMillis
        assertEquals(true, call("setUserProfile", mapOf("height" to 175, "weight" to 70, "gender" to 1, "birth" to birth)))
        ring.runUntil { "1201011EAF46" in ring.written }
        assertTrue(ring.written.toString(), "1201011EAF46" in ring.written)
    }

    @Test
    fun otaCheckAsksTheQueryServerWithTheRingsFirmware() {
        val server = OtaQueryServer(listOf(mapOf("packname" to "ring-1.0.10.bin", "modelname" to "R1", "version" to "1.0.10",
            "desc_en" to "fixes", "updatemode" to 1, "downloadurl" to "https://127.0.0.1/ring-1.0.10.bin", "packsize" to "2048")))
        withCloud(server, "obdevex.ota.url") {
            connect()
            assertEquals(true, call("otaCheck", waitMs = 15_000))
            ring.runUntil { events.any { it.startsWith("otaUpgradeNotification") } }
            assertEquals("otaUpgradeNotification {\"needUpdate\":true,\"forceUpdate\":1,\"downloadUrl\":\"https://127.0.0.1/ring-1.0.10.bin\"," +
                "\"version\":\"1.0.10\",\"updateContent\":\"fixes\",\"sign\":\"\",\"size\":2048}", events.last { it.startsWith("ota") })
        }
    }

    @Test
    fun removingTheBoundRingForgetsIt() {
        connect()
        shadowOf(ring.adapter).setBondedDevices(setOf(ring.device))
        call("removeBoundDevice", mapOf("macAddress" to ring.mac), 0)
        ring.dropConnection()
        ring.run(50)
        assertEquals(null, HwPersistence.instance().decodeString("connect_device_mac"))
        assertEquals("""onDeviceStateChanged {"connectState":-3,"batteryLevel":0,"connectCode":-7}""", events.last())
    }

    @Test
    fun alarmsAreReadFromTheRing() {
        connect()
        val name = "Wake".toByteArray(Charsets.UTF_16BE).copyOf(32).hex()
        ring.replies["3435"] = listOf("3436" + "07EA0C110800" + "01" + "05" + "41" + "07" + "1E" + "01" + name)
        val alarms = ring.call {
            suspendCancellableCoroutine { cont -> ServiceSdkCommandV2.getVibrateAlarm(object : VibrateAlarmsCallback {
                override fun onVibrateAlarms(alarms: List<AlarmModel>) = cont.resume(alarms)
            }) }
        }
        assertEquals(listOf("1 5 450 1 Wake"), alarms.map { "${it.id} ${it.duration} ${it.time} ${it.isOpen} ${it.name}" })
    }

    @Test
    fun ecgMeasureDeliversTheSamplesAndTheEnd() {
        connect()
        val got = mutableListOf<String>()
        Constant.ecgMeasureCallback.add(object : ECGCallback {
            override fun onError(errCode: Int) { got += "error $errCode" }
            override fun onStart() { got += "start" }
            override fun onReceive(list: List<ECGData>) { got += "receive ${list.map { it.ecgValue }}" }
            override fun onFinish(hrv: List<ECGData>, avgHr: Float, analyzeState: Int) { got += "finish ${hrv.size} $avgHr" }
        })
        ring.replies["31510401"] = listOf("31510401")
        ECGManager.startECGMeasurement()
        ring.runUntil { "start" in got }
        ring.notify("3153" + "0001" + "00FA" + "03E8" + "FC18")
        ring.notify("3154" + "48" + "01")
        ring.runUntil { got.any { it.startsWith("finish") } }
        Constant.ecgMeasureCallback.clear()
        assertEquals(listOf("start", "receive [1.0, -1.0]", "finish 2 72.0"), got)
    }

    @Test
    fun healthAssessmentScoresSleepSportAndVitals() {
        val sleep = listOf(SleepRecord(day, day + 360 * 60_000L, Constant.DEEP), SleepRecord(day, day + 60 * 60_000L, Constant.AWAKE))
        val sport = listOf(SportRecord(day, day, day, 0, 0, 4000, 0f, 0f, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0, 0, 0, 0, 0, 0))
        val health = listOf(HealthRecord(hr = 60), HealthRecord(hr = 120), HealthRecord())
        val score = ring.call {
            suspendCancellableCoroutine { cont ->
                DeviceManager.aLifeScope.launch {
                    calcuHealthAssessment(day, sleep, health, sport, emptyList(), object : HealthScoreCallback {
                        override fun healthScore(bean: HealthScore) = cont.resume(bean)
                    })
                }
            }
        }
        assertEquals(HealthScore(day, 58, 75, 50, 50), score)
    }

    @Test
    fun emotionGoesThroughTheRingAndStopsWithoutItsServiceAuthorization() {
        connect()
        ring.replies.putAll(mapOf("1120" to listOf("21200A00"), "11210C0014" to listOf("21210C01"),
            "CD0106" to listOf("CD110001" + "0014" + "07EA0C110800" + "02" + "01" + "000000000000" + "0320" + "0352"),
            "CD020001" to listOf("CD12")))
        assertEquals(10, ring.call { EmotionIntervalHelper.getInterval() })
        assertTrue(ring.call { EmotionIntervalHelper.setInterval(20) })
        val emotions = mutableListOf<List<EmotionModel>>()
        Constant.emotionCallback.add(object : EmotionDataCallback {
            override fun onEmotions(data: List<EmotionModel>) { emotions += data }
        })
        ring.call { coroutineScope { getEmotion(day, 0L) } }
        ring.runUntil { emotions.isNotEmpty() }
        Constant.emotionCallback.clear()
        assertEquals(listOf(emptyList<EmotionModel>()), emotions)
    }

    @Test
    fun bloodGlucoseStaysLockedWhenTheAuthorizationServerRefusesTheRing() {
        withCloud(AuthServer(), "obdevex.oms.url") {
            connect()
            val got = mutableListOf<String>()
            BloodGluManager.startMeasure(false, false, object : BloodGluMeasureCallback {
                override fun onStartSuccess() { got += "started" }
                override fun onStartFail() { got += "refused" }
                override fun onMeasureProgress(progress: Int) {}
                override fun onProcessData() {}
                override fun onProcessSuccess(result: RiskLevel) {}
                override fun onProcessFail(reason: Exception) {}
            })
            ring.runUntil(10_000) { got.isNotEmpty() }
            assertEquals(listOf("refused"), got)
            assertFalse(ring.written.toString(), ring.written.any { it.startsWith("315108") })
        }
    }

    @Test
    fun rebootReconnectsToTheRingAfterItsRestart() {
        connect()
        ring.replies["100904"] = listOf("200904")
        val rebooted = CoroutineScope(Dispatchers.IO).async { sdk.reboot() }
        ring.runUntil { "100904" in ring.written }
        ring.run(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26))
        assertTrue(ring.call { rebooted.await() })
        assertEquals(2, shadowOf(ring.device).bluetoothGatts.size)
    }

    @Test
    fun aRequestTakesOnlyItsOwnReplyAndNothingWhileTheRingIsAway() {
        assertEquals(null, ring.call { sdk.syncSportRecord(0) })
        assertEquals(-3, ring.call { sdk.syncDeviceState() }!!.connectState)
        connect()
        ring.replies["8117"] = listOf("39014000", "812705")
        assertEquals(5, ring.call { sdk.fetchTouchWorkingState() })
    }

    /** Points the SDK at a cloud stand-in on this machine for the block. */
    private fun withCloud(server: LoopbackHttpsServer, setting: String, block: () -> Unit) {
        val systemContext = SSLContext.getDefault()
        System.setProperty(setting, server.url())
        SSLContext.setDefault(server.clientContext())
        try {
            block()
        } finally {
            SSLContext.setDefault(systemContext)
            System.clearProperty(setting)
            server.stop()
        }
    }

    private val day = Calendar.getInstance().apply { clear(); set(2026, 11, 17) }.timeInMillis
}
