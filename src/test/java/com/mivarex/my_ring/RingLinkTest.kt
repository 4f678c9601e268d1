package com.mivarex.my_ring

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import com.mivarex.my_ring.util.md5Checker
import com.sun.net.httpserver.HttpServer
import host.RingHost
import java.net.InetAddress
import java.net.InetSocketAddress
import java.io.File
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import lib.linktop.carering.packData
import com.mivarex.my_ring.db.AppDatabase
import com.mivarex.my_ring.util.AccountSp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RingLinkTest : PluginHarness() {

    @Before
    fun noWritesYet() {
        RingHost.writes.clear()
    }

    /** The ring answers on its data characteristic. */
    private fun ringSends(cmd: Int, vararg data: Int) {
        val frame = packData(cmd.toByte(), *data.map { it.toByte() }.toByteArray())
        RingHost.notify(DATA_SERVICE, DATA_CHAR, frame.hex())
    }

    @Test
    fun aScanFindsTheAdvertisedRing() {
        RingHost.ring("R2_1234", MAC, ADVERT)
        call("startScan", mapOf("rescan" to false))
        waitFor { sent("onDeviceFound").isNotEmpty() }
        assertEquals(mapOf("name" to "R2_1234", "macAddress" to MAC, "color" to 2, "ftc" to 8), sent("onDeviceFound")[0])
        call("stopScan")
        waitFor { sent("onScanFinished").isNotEmpty() }
    }

    /** Connects to the advertised ring, up to the ring being asked whether it wants certification. */
    private fun connect() {
        RingHost.ring("R2_1234", MAC, ADVERT)
        assertEquals(true, call("connectByAddress", mapOf<String, Any>("address" to MAC, "color" to 2, "size" to 8)))
        waitFor { RingHost.writes.lastOrNull()?.endsWith(packData(0x0f).hex()) == true }
        waitFor { sent("onBleConnectedDevice").lastOrNull() == mapOf("name" to "R2_1234", "address" to MAC) }
    }

    @Test
    fun anEmptyAddressIsRefused() {
        assertEquals("error address is empty address is empty", call("connectByAddress", mapOf("address" to "")))
    }

    @Test
    fun aRingThatRefusesTheLinkFailsTheConnect() {
        RingHost.ring("R2_1234", MAC, ADVERT)
        RingHost.refuse()
        assertEquals(true, call("connectByAddress", mapOf<String, Any>("address" to MAC, "color" to 2, "size" to 8)))
        waitFor { sent("onBleConnectFail").isNotEmpty() }
        assertEquals(mapOf("state" to 0, "address" to MAC), sent("onBleState").last())
        assertEquals(emptyList<Any?>(), sent("onBleConnectedDevice"))
    }

    @Test
    fun aRingWithoutCertificationIsReadyAfterTheTimeSync() {
        ready()
    }

    @Test
    fun aRingThatAsksForCertificationIsRefused() {
        connect()
        ringSends(0x87, *IntArray(11), 1)
        waitFor { RingHost.writes.last().endsWith(packData(0x10).hex()) }
        ringSends(0x88, 0x12, 0x34, 0x56, 0x78, 0, 0, 0, 0)
        waitFor { RingHost.writes.last().endsWith(packData(0x1b).hex()) }
        ringSends(0x8d, *IntArray(16) { it + 1 })
        waitFor { sent("onOEMCertificationError").isNotEmpty() }
        assertEquals(mapOf("code" to -2, "error" to ""), sent("onOEMCertificationError").single())
        assertEquals(emptyList<Any?>(), sent("onBleReady"))
    }

    @Test
    fun aRingWhoseCertificationFlagIsUnreadableIsNotReady() {
        connect()
        ringSends(0x87, *IntArray(11), 5)
        waitFor { sent("onOEMCertificationError").isNotEmpty() }
        assertEquals(mapOf("code" to -4, "error" to "[0x05]"), sent("onOEMCertificationError").single())
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(emptyList<Any?>(), sent("onBleReady"))
    }

    private var seen = 0

    /** Waits for the app's next write of command cmd to the ring. */
    private fun ringGets(cmd: Int) {
        val frame = { write: String -> write.startsWith(DATA_CHAR) && write.substring(39, 41).toInt(16) == cmd }
        waitFor { RingHost.writes.drop(seen).any(frame) }
        seen = RingHost.writes.indexOfLast(frame) + 1
    }

    /** The ring needs no certification and takes the time. */
    private fun timeSynced() {
        ringSends(0x87, *IntArray(12))
        ringGets(0x04)
        ringSends(0x80, 0x04, 0, 0)
    }

    /** Connected, and ready. */
    private fun ready() {
        connect()
        timeSynced()
        waitFor { sent("onBleReady").isNotEmpty() }
    }

    /** Ready, and bound by checkBond. */
    private fun bound() {
        ready()
        call("checkBond", mapOf("isSetupNew" to true))
        ringGets(0x10)
        ringSends(0x88, *IntArray(14))
        ringGets(0x15)
        ringSends(0x80, 0x15, 0, 0)
        ringGets(0x04)
        ringSends(0x80, 0x04, 0, 0)
        ringGets(0x0f)
        // hardware 1, software 2, MAC, firmware 1.4.7
        ringSends(0x87, 1, 2, 0x01, 0, 0, 0xee, 0xff, 0xc0, 1, 4, 7)
        ringGets(0x10)
        ringSends(0x88, 0, 0, 0, 0, 0x12, 0x34, 0x56, 0x78, 0, 0, 0, 0, 0, 0, 1)
        waitFor { sent("onBindStateChange").lastOrNull() == mapOf("bindState" to 3) }
    }

    @Test
    fun checkBondBindsTheRingAndStoresItsInfo() {
        bound()
        assertEquals(listOf(2, 3), sent("onBindStateChange").map { (it as Map<*, *>)["bindState"] }.filter { it != 0 })
        assertEquals(mapOf("address" to MAC), sent("onBondBleDeviceChange").last())
        assertEquals("""{"firmwareVersion":"1.4.7","serialNumber":"12345678"}""", call("getDeviceInfo"))
    }

    @Test
    fun getDataReadsTheBatteryAndStoresTheRingsHistory() {
        call("saveUserProfile", mapOf("token" to "t", "account" to "ring@example.org"))
        ready()
        call("getData")
        ringGets(0x11)
        ringSends(0x86, 0xa0, 0x0f, 0)
        waitFor { sent("receiveConnectState").any { it.toString().contains("\"batteryLevel\":75") } }
        ringGets(0x0c)
        ringSends(0x81, 8, 0, 1, 0, 0, 8, 0, 0)
        ringGets(0x0d)
        // a night of 3.5 hours, a record every 30 minutes, the last now
        val start = System.currentTimeMillis() / 1000 - 7 * 1800
        for (i in 0 until 8) {
            val ts = start + i * 1800
            // worn (state bit 6), heart rate 60 + i, motion 5, uuid i + 1, skin 33.5, and either two
            // beat intervals (state bit 5) or, flagged in byte 13, HRV 40 and breathing rate 16
            val (state, b13, b14, b15) = if (i % 2 == 0) listOf(0x60, 70, 72, 97) else listOf(0x40, 0xe0, 40, 16)
            ringSends(0x82, ts.toInt() and 0xff, (ts shr 8).toInt() and 0xff, (ts shr 16).toInt() and 0xff,
                (ts shr 24).toInt() and 0xff, state, 60 + i, 5, i + 1, 0, 0, 0, b13, b14, b15, 135, 10 * i, 0)
        }
        ringGets(0x0e)
        ringSends(0x80, 0x0e, 0, 0)
        // the daily results are computed again from what the ring gave
        waitFor { sent("sleepDetailList").isNotEmpty() }
        val rows = AppDatabase.singleton.historicalDao.load("ring@example.org", 0)
        assertEquals((60..67).toList(), rows.map { it.hr })
        assertEquals((0 until 8).map { (start + it * 1800) * 1000 }, rows.map { it.ts })
        assertEquals(listOf(null, 16, null, 16, null, 16, null, 16), rows.map { it.rr })
        // the night's breathing rate is the measured one
        waitFor { (sent("brHealthStatus").lastOrNull() as Map<*, *>?)?.containsKey("data") == true }
        assertEquals(16.0, JSONObject(sent("brHealthStatus").last().data()).getDouble("score"), 0.0)
        assertTrue(sent("updateSyncProgress").isNotEmpty())
    }

    @Test
    fun todaysStepsWithTheRingLinkedLeaveOutTheNightsAsWithoutIt() {
        // today from midnight, a row every 10 minutes: asleep until 06:00, awake and walking 03:00-03:30
        val day = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        var steps = 0
        val rows = JSONArray()
        for (i in 0 until 144) {
            val motion = if (i >= 36) 120 else if (i in 18..21) 40 else 2
            if (motion > 2) steps += 50
            rows.put(JSONObject().put("ts", day + i * 600_000L).put("account", "ring@example.org").put("motion", motion)
                .put("hr", 55 + i % 7).put("hrv", 40).put("spo2", 97).put("steps", steps).put("skinTc", 34.0))
        }
        File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Historical.json").writeText(rows.toString())
        call("saveUserProfile", mapOf("token" to "t", "account" to "ring@example.org"))
        call("importHisData")
        waitFor { AppDatabase.singleton.historicalDao.lastTs("ring@example.org") != null }
        call("calcSleepData")
        waitFor { AppDatabase.singleton.sleepDataDao.load("ring@example.org").isNotEmpty() }
        call("loadHistorical")
        waitFor { sent("lastStepDataLd").isNotEmpty() }
        val withoutTheRing = sent("lastStepDataLd").last()
        assertTrue("$withoutTheRing", (withoutTheRing as Map<*, *>)["steps"] != "$steps")
        ready()
        toDart.clear()
        call("loadHistorical")
        waitFor { sent("lastStepDataLd").isNotEmpty() }
        assertEquals(withoutTheRing, sent("lastStepDataLd").last())
    }

    @Test
    fun heartRateTrainingEndsWithTheRingsReadings() {
        call("startTraining", mapOf("type" to 1))
        assertEquals(mapOf("code" to -1, "type" to 1), sent("onTrainingEnd").single())
        ready()
        toDart.clear()
        assertEquals(0, call("startTraining", mapOf("type" to 1)))
        ringGets(0x05)
        // SpO2 98, heart rate 66, then 70 (the 20 s session runs on real time)
        ringSends(0x83, 98, 66)
        ringSends(0x83, 98, 70)
        waitFor(60) { sent("onTrainingEnd").isNotEmpty() }
        assertEquals(mapOf("code" to 0, "type" to 1, "hr" to 68, "ftc" to 0.0, "avgSpo2" to -1), sent("onTrainingEnd").single())
    }

    @Test
    fun spo2TrainingEndsWithTheHighestReading() {
        ready()
        call("startTraining", mapOf("type" to 2))
        ringGets(0x05)
        ringSends(0x83, 96, 66)
        ringSends(0x83, 98, 70)
        waitFor(60) { sent("onTrainingEnd").isNotEmpty() }
        assertEquals(mapOf("code" to 0, "type" to 2, "hr" to -1, "ftc" to 0.0, "avgSpo2" to 98), sent("onTrainingEnd").single())
    }

    @Test
    fun enableBluetoothAsksForThePermissionFirst() {
        val app = shadowOf(activity.application)
        assertEquals(0, call("enableBluetooth"))
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, app.nextStartedActivity.action)
        call("enableBluetooth")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.nextStartedActivity.action)
        app.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        call("enableBluetooth")
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)
    }

    /** The firmware served on this machine; the upgrade info Dart passes for it, with sign. */
    private fun serveFirmware(image: ByteArray, sign: String): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/ring.img") { exchange ->
            exchange.sendResponseHeaders(200, image.size.toLong())
            exchange.responseBody.use { it.write(image) }
        }
        server.start()
        return JSONObject().put("Version", "2.0.0").put("UpdateContent", "").put("Sign", sign)
            .put("DownloadURL", "http://127.0.0.1:${server.address.port}/ring.img").put("Size", image.size).toString()
    }

    private fun upgradeStates() = sent("onFirmwareUpgradeState").map { (it as Map<*, *>)["state"] }

    /** Bound, told of a firmware, and charging: the upgrade begins. */
    private fun upgradeBegins(image: ByteArray, sign: String = md5Checker(image, image.size)) {
        // at start Dart is asked for a firmware newer than the ring's; it answers with upgradeFirmware
        waitFor { sent("checkFirmwareUpgrade").isNotEmpty() }
        bound()
        call("upgradeFirmware", mapOf("info" to serveFirmware(image, sign)))
        // the upgrade waits for the ring to charge
        call("getData")
        ringGets(0x11)
        ringSends(0x86, 0xa0, 0x0f, 1)
        waitFor { upgradeStates().isNotEmpty() }
    }

    @Test
    fun aFirmwareUpgradeRunsThroughSuotaToTheEnd() {
        upgradeBegins(ByteArray(500) { it.toByte() })
        // blocks of 240 bytes (the image and its CRC byte) in chunks of 20, each block confirmed
        for (chunks in listOf(12, 24, 26)) {
            waitFor { RingHost.writes.count { it.startsWith(PATCH_DATA) } == chunks }
            RingHost.notify(SUOTA, SERV_STATUS, "02")
        }
        waitFor { RingHost.writes.last() == "$MEM_DEV 000000fe" }
        RingHost.notify(SUOTA, SERV_STATUS, "02")
        waitFor { RingHost.writes.last() == "$MEM_DEV 000000fd" }
        RingHost.drop()
        // the ring restarts with the new firmware and is connected again
        ringGets(0x0f)
        timeSynced()
        waitFor { upgradeStates().contains(100002) }
        assertEquals(listOf(1, 2, 2, 2, 3, 100001, 100002), upgradeStates())
    }

    @Test
    fun aFirmwareThatFailsItsCheckEndsTheUpgrade() {
        upgradeBegins(ByteArray(500), "0".repeat(32))
        assertEquals(listOf(mapOf("state" to -1, "progress" to -2)), sent("onFirmwareUpgradeState"))
        assertEquals(false, BleDevManager.singleton.isUpgrading)
    }

    @Test
    fun aRingThatRefusesTheImageEndsTheUpgrade() {
        upgradeBegins(ByteArray(500))
        waitFor { RingHost.writes.any { it.startsWith(PATCH_DATA) } }
        // SUOTA status 4: the block's CRC does not match
        RingHost.notify(SUOTA, SERV_STATUS, "04")
        waitFor { upgradeStates().contains(-1) }
        assertEquals(mapOf("state" to -1, "progress" to 4), sent("onFirmwareUpgradeState").last())
        assertEquals(false, BleDevManager.singleton.isUpgrading)
        // the ring's frames reach their workers again
        toDart.clear()
        ringSends(0x86, 0xa0, 0x0f, 1)
        waitFor { sent("receiveConnectState").isNotEmpty() }
    }

    private fun bindStates() = sent("onBindStateChange").map { (it as Map<*, *>)["bindState"] }

    @Test
    fun aResetIsAnsweredWhenTheRingDropsAndForgetsItUnlessForced() {
        ready()
        val forced = callLater("factoryReset", mapOf("forced" to true))
        ringGets(0x0a)
        assertEquals("(no reply)", forced())
        RingHost.drop()
        waitFor { forced() == true }
        assertEquals(0, bindStates().last())
        assertEquals(emptyList<Any?>(), sent("onBondBleDeviceChange").drop(1))
        ready()
        val reset = callLater("factoryReset", mapOf("forced" to false))
        ringGets(0x0a)
        RingHost.drop()
        waitFor { reset() == true }
        assertEquals(emptyMap<String, Any>(), sent("onBondBleDeviceChange").last())
    }

    @Test
    fun aRebootedRingIsConnectedAgain() {
        bound()
        call("reboot")
        ringGets(0x09)
        RingHost.drop()
        waitFor { sent("onBleConnectedDevice").size == 2 }
    }

    @Test
    fun retryConnectReconnectsTheBondedRingOrSyncsAConnectedOne() {
        bound()
        RingHost.drop()
        waitFor { sent("onBleState").last() == mapOf("state" to 0, "address" to MAC) }
        assertEquals(0, call("retryConnect"))
        waitFor { sent("onBleConnectedDevice").size == 2 }
        ringGets(0x0f)
        timeSynced()
        waitFor { sent("onBleReady").size == 2 }
        call("retryConnect")
        ringGets(0x11)
    }

    @Test
    fun disconnectAndClearBondDeviceLeaveTheRing() {
        bound()
        call("disconnect")
        waitFor { sent("onBleState").lastOrNull() == mapOf("state" to 0, "address" to MAC) }
        assertEquals(0, bindStates().last())
        AccountSp.singleton.putSerialNumber("12345678")
        assertEquals(0, call("clearBondDevice"))
        assertEquals("""{"firmwareVersion":"","serialNumber":""}""", call("getDeviceInfo"))
        // forgotten: nothing to reconnect to
        assertEquals(emptyMap<String, Any>(), sent("onBondBleDeviceChange").last())
        call("retryConnect")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, sent("onBleConnectedDevice").size)
    }

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    companion object {
        const val MAC = "C0:FF:EE:00:00:01"
        const val ADVERT = "0201060303f5fe07ff010002080003"
        const val DATA_SERVICE = "00001822-0000-1000-8000-00805f9b34fb"
        const val DATA_CHAR = "000066fe-0000-1000-8000-00805f9b34fb"
        const val SUOTA = "0000fef5-0000-1000-8000-00805f9b34fb"
        const val SERV_STATUS = "5f78df94-798c-46f5-990a-b3eb6a065c88"
        const val MEM_DEV = "8082caa8-41a6-4021-91c6-56f9b954cc34"
        const val PATCH_DATA = "457871e8-d516-4ca1-9116-57d0b17b9cb2"
    }
}
