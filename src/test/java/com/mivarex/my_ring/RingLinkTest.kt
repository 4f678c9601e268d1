package com.mivarex.my_ring

import host.RingHost
import lib.linktop.carering.packData
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        assertEquals(mapOf("name" to "R2_1234", "address" to MAC), sent("onBleConnectedDevice").single())
    }

    @Test
    fun anEmptyAddressIsRefused() {
        assertEquals("error address is empty address is empty", call("connectByAddress", mapOf("address" to "")))
    }

    @Test
    fun aRingWithoutCertificationIsReadyAfterTheTimeSync() {
        connect()
        ringSends(0x87, *IntArray(12))
        waitFor { RingHost.writes.last().contains(" fe04") }
        ringSends(0x80, 0x04, 0, 0)
        waitFor { sent("onBleReady").isNotEmpty() }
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

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    companion object {
        const val MAC = "C0:FF:EE:00:00:01"
        const val ADVERT = "0201060303f5fe07ff010002080003"
        const val DATA_SERVICE = "00001822-0000-1000-8000-00805f9b34fb"
        const val DATA_CHAR = "000066fe-0000-1000-8000-00805f9b34fb"
    }
}
