/*
 * Plays a ring on Robolectric's Bluetooth shadows: a GATT service with a write and a notify
 * characteristic, connection changes on the shadow device, and set notify replies keyed by the hex
 * prefix of what was written. Tests run plugin work on the IO dispatcher through call while the
 * test thread loops serve. serve picks up each new write on the latest GATT, records it in
 * written, plays the matching replies and idles the main looper.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Looper
import com.obdevex.ringsdk.be.BtHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the aizo ring on Robolectric's Bluetooth shadows: answers each write that starts with a known prefix. */
class AizoRing(val mac: String = "C0:11:22:33:44:55") {
    private val context = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(mac)
    /**
     * Has a client config descriptor, so enabling notify has a descriptor to write.
     */
    private val notifyChar = BluetoothGattCharacteristic(BtHelper.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(UUID_CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val service = BluetoothGattService(BtHelper.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(BtHelper.WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        addCharacteristic(notifyChar)
    }

    /** Request prefix (hex) → the frames (hex) the ring sends back. */
    val replies = mutableMapOf<String, List<String>>()
    /**
     * Upper-case hex of each new write, in order.
     */
    val written = mutableListOf<String>()
    private var lastWrite: ByteArray? = null

    /**
     * The most recently opened GATT for the device; it throws if none has been opened.
     */
    val gatt: BluetoothGatt
        get() = shadowOf(device).bluetoothGatts.last()

    init {
        shadowOf(adapter).setEnabled(true)
    }

    fun acceptConnection() {
        shadowOf(gatt).addDiscoverableService(service)
        // Adds the service to the latest GATT, then reports it connected.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        idle()
    }

    fun dropConnection() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        idle()
    }

    /**
     * Uses the three-argument onCharacteristicChanged, which passes the value bytes directly.
     */
    fun notify(hex: String) = shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notifyChar, hex.hexBytes())

    /** Answers a new write, then runs the main looper. */
    fun serve() {
        val bytes = shadowOf(device).bluetoothGatts.lastOrNull()?.let { shadowOf(it).latestWrittenBytes }
        // Writes are told apart by array identity (!==), not by content.
        if (bytes != null && bytes !== lastWrite) {
            lastWrite = bytes
            val hex = bytes.hex()
            written += hex
            // mutableMapOf keeps insertion order, so the earliest added matching prefix wins. Keys
            // must be upper-case, as hex() is, and its frames are notified in order.
            replies.entries.firstOrNull { hex.startsWith(it.key) }?.value?.forEach { notify(it) }
        }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs block off the main thread, as the plugin's launchIO does, serving the ring until it ends. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> call(timeoutMs: Long = 5_000, block: suspend () -> T): T {
        // The block runs on IO so the test thread stays free to serve.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        runUntil(timeoutMs) { result.isCompleted }
        if (!result.isCompleted) fail("no answer within $timeoutMs ms; written $written")
        // getCompleted returns the result or rethrows the block's exception.
        return result.getCompleted()
    }

    /** Serves the ring until done holds, for at most timeoutMs. */
    fun runUntil(timeoutMs: Long = 5_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // Serves about every 2 ms until done holds or time runs out, without failing on time-out.
        while (!done() && System.currentTimeMillis() < end) {
            serve()
            Thread.sleep(2)
        }
    }

    /** Serves the ring for ms milliseconds. */
    fun run(ms: Long) = runUntil(ms) { false }

    companion object {
        val UUID_CCCD: java.util.UUID = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}

fun String.hexBytes(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/**
 * Two upper-case hex digits per byte, so -1 becomes "FF".
 */
fun ByteArray.hex(): String = joinToString("") { "%02X".format(it) }

/**
 * Hex of the string's UTF-8 bytes: "A1" gives "4131".
 */
fun String.asciiHex(): String = toByteArray().hex()
