/*
 * Owns the single GATT link. connect opens it, and gattCallback enables notifications on the
 * ring's service before marking the link connected. Every notification goes through receive, first
 * to the waiting request and then to BeDataReceive. requestHex writes under requestLock and waits
 * on a CompletableDeferred that receive or a drop completes. Listeners hear connection events on
 * the main thread. An unexpected drop schedules a reconnect to the last target after
 * RECONNECT_DELAY, unless disconnect or pauseReconnect came first.
 */
package com.obdevex.ringsdk.be

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obdevex.aizo.ext.toHex
import com.obdevex.aizo.sdk.callback.AizoDeviceConnectCallback
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.bean.ExBluetoothDevice
import com.obdevex.ringsdk.callback.OnBluetoothSearchListener
import com.obdevex.ringsdk.ext.logBx
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 蓝牙 GATT 传输：连接、断线重连、写指令并等待应答、把通知交给 BeDataReceive。
 *
 * 一帧一个通知。应答按帧头匹配：给出的帧头（或两字节的应答号）与通知开头相同即为应答；帧头为空时，
 * 写入后的下一帧即为应答。同一时刻只有一个请求在等应答；断开时它立即得到 null。
 */
object BtHelper {
    /**
     * The ring's service, holding a write characteristic for commands and a notify characteristic
     * for frames.
     */
    val SERVICE_UUID: UUID = UUID.fromString("0000DF00-0000-1000-8000-00805f9b34fb")
    val WRITE_UUID: UUID = UUID.fromString("0000DF01-0000-1000-8000-00805f9b34fb")
    val NOTIFY_UUID: UUID = UUID.fromString("0000DF02-0000-1000-8000-00805f9b34fb")
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it turns on notifications.
     */
    private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    const val REQUEST_TIMEOUT = 10_000L
    const val RECONNECT_DELAY = 5_000L

    /**
     * Runs listener posts and reconnect timers. connect and disconnect clear every message on it,
     * which also drops listener posts still queued.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Listeners can be added or removed while a notification loop iterates.
     */
    private val callbacks = CopyOnWriteArrayList<AizoDeviceConnectCallback>()
    /**
     * Serializes the waiting requestHex calls and requestVoid so that only one Pending exists at a
     * time; requestHex(cmd, tag) bypasses it.
     */
    private val requestLock = Mutex()

    private class Pending(val head: ByteArray, val reply: CompletableDeferred<ByteArray?> = CompletableDeferred())

    /**
     * Set under requestLock but read on the GATT callback thread in receive.
     */
    @Volatile
    private var pending: Pending? = null
    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null

    /**
     * True only once services are found and notifications are enabled, not when the link first
     * comes up.
     */
    @Volatile
    private var connected = false
    private var targetMac: String? = null
    /**
     * Set by disconnect and cleared by connect; while it is true, a drop does not reconnect.
     */
    private var userDisconnect = false
    /**
     * One-shot: onConnectionStateChange clears it after the next drop.
     */
    private var reconnectPaused = false
    private var userIntercept = false
    private var scanCallback: ScanCallback? = null

    /**
     * Looked up on each use, so ServiceSdkCommandV2.context must already be set.
     */
    private val adapter
        get() = (ServiceSdkCommandV2.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** 已连接设备的 MAC，未连接时为空 */
    val connectedMac: String
        get() = gatt?.device?.address ?: ""

    fun isConnect(): Boolean = connected

    fun addCallback(callback: AizoDeviceConnectCallback) {
        // Duplicates are ignored, so a listener hears each event once.
        if (!callbacks.contains(callback)) callbacks.add(callback)
    }

    fun removeCallback(callback: AizoDeviceConnectCallback) {
        callbacks.remove(callback)
    }

    fun cleanCallback() = callbacks.clear()

    /** 下一次断开不重连（设备重启、恢复出厂时） */
    fun pauseReconnect() {
        reconnectPaused = true
    }

    /** OTA 期间由升级流程独占传输：为 true 时普通请求不发出 */
    fun setUserIntercept(intercept: Boolean) {
        userIntercept = intercept
    }

    fun connect(mac: String) {
        // An empty MAC is ignored and leaves the previous target in place.
        if (mac.isEmpty()) return
        logBx("connect $mac")
        // Cancels a scheduled reconnect, so it cannot later reopen a link to the old target.
        mainHandler.removeCallbacksAndMessages(null)
        userDisconnect = false
        targetMac = mac
        // Closing the old client first keeps at most one open. With autoConnect false this is a
        // direct attempt, whose failure arrives as a state change.
        gatt?.close()
        gatt = adapter.getRemoteDevice(mac)
            .connectGatt(ServiceSdkCommandV2.context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    fun disconnect() {
        // Set before disconnecting, so the resulting state change schedules no reconnect.
        userDisconnect = true
        mainHandler.removeCallbacksAndMessages(null)
        gatt?.disconnect()
    }

    /**
     * False when no GATT client is open.
     */
    fun requestConnectionPriority(): Boolean =
        gatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) ?: false

    fun startScan(listener: OnBluetoothSearchListener) {
        // Stops any previous scan first, so only one ScanCallback is registered.
        stopScan()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device
                // Prefers the advertised name and falls back to the system's cached device name.
                listener.search(ExBluetoothDevice(device, result.scanRecord?.deviceName ?: device.name, device.address, result.rssi))
            }

            override fun onScanFailed(errorCode: Int) = listener.end()
        }
        scanCallback = callback
        listener.start()
        // bluetoothLeScanner is null while the adapter is off, and then no scan starts.
        adapter.bluetoothLeScanner?.startScan(callback)
    }

    fun stopScan() {
        scanCallback?.let { adapter.bluetoothLeScanner?.stopScan(it) }
        scanCallback = null
    }

    /**
     * An empty head matches the next frame of any kind.
     */
    suspend fun requestHex(cmd: ByteArray): ByteArray? = requestHex(cmd, ByteArray(0), REQUEST_TIMEOUT, "")

    /**
     * replyId becomes a two-byte big-endian head; for example, 0x3152 matches frames starting 31
     * 52.
     */
    suspend fun requestHex(cmd: ByteArray, replyId: Int): ByteArray? =
        requestHex(cmd, byteArrayOf((replyId shr 8).toByte(), replyId.toByte()), REQUEST_TIMEOUT, "")

    suspend fun requestHex(cmd: ByteArray, replyHead: ByteArray): ByteArray? =
        requestHex(cmd, replyHead, REQUEST_TIMEOUT, "")

    suspend fun requestHex(cmd: ByteArray, replyHead: ByteArray, timeout: Long): ByteArray? =
        requestHex(cmd, replyHead, timeout, "")

    suspend fun requestHex(cmd: ByteArray, replyHead: ByteArray, tag: String): ByteArray? =
        requestHex(cmd, replyHead, REQUEST_TIMEOUT, tag)

    /** 写入 cmd，等待以 replyHead 开头的应答；未连接、写失败或超时为 null */
    suspend fun requestHex(cmd: ByteArray, replyHead: ByteArray, timeout: Long, tag: String): ByteArray? =
        requestLock.withLock {
            val request = Pending(replyHead)
            // Set before writing, so a reply that arrives before write returns is still caught.
            pending = request
            try {
                // Returning here still runs the finally block, which clears pending.
                if (!write(cmd, tag)) return@withLock null
                // Null on timeout; a drop completes the deferred with null and ends the wait
                // early.
                withTimeoutOrNull(timeout) { request.reply.await() }
            } finally {
                // Cleared so that a late reply is never matched once this request has ended.
                pending = null
            }
        }

    /** 只写不等应答（应答帧 ack 等） */
    fun requestHex(cmd: ByteArray, tag: String): Boolean = write(cmd, tag)

    /**
     * Takes the lock so this write does not interleave with a request that is waiting for its
     * reply.
     */
    suspend fun requestVoid(cmd: ByteArray): Boolean = requestLock.withLock { write(cmd, "") }

    private fun write(cmd: ByteArray, tag: String): Boolean {
        val g = gatt
        val ch = writeChar
        // userIntercept blocks every call that goes through write, including requestVoid and the
        // no-wait requestHex.
        if (!connected || userIntercept || g == null || ch == null) return false
        logBx("write ${cmd.toHex()} $tag")
        // SUCCESS means the stack accepted the write, not that the ring acted on it.
        return g.writeCharacteristic(ch, cmd, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS
    }

    /** 收到一帧：先交给等待中的请求，再交给解析分发 */
    fun receive(frame: ByteArray) {
        logBx("receive ${frame.toHex()}")
        // Compares the first head.size bytes; for example, head 31 52 matches 31 52 06 01 0E 10.
        // complete on a deferred that is already done is ignored, so only the first match counts.
        pending?.takeIf { frame.size >= it.head.size && frame.copyOf(it.head.size).contentEquals(it.head) }
            ?.reply?.complete(frame)
        // Every frame is also parsed, so a reply still reaches the registered callbacks.
        BeDataReceive.receive(frame)
    }

    private fun notifyCallbacks(action: (AizoDeviceConnectCallback) -> Unit) =
        mainHandler.post { callbacks.forEach(action) }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // The link is not usable yet; connected stays false until onServicesDiscovered
            // finishes.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                g.discoverServices()
                return
            }
            // Any other state, or a failure status, counts as a drop. wasConnected tells a lost
            // link (disconnect) apart from a failed attempt (connectError).
            val wasConnected = connected
            connected = false
            // a request still waiting gets no reply from a ring that is gone
            pending?.reply?.complete(null)
            writeChar = null
            // Releases this client. gatt is cleared only if it still refers to this one, since
            // connect may already have opened a newer client.
            g.close()
            if (gatt == g) gatt = null
            if (wasConnected) {
                notifyCallbacks { it.disconnect() }
            } else {
                notifyCallbacks { it.connectError(IllegalStateException("gatt status $status"), status) }
            }
            val mac = targetMac
            if (!userDisconnect && !reconnectPaused && mac != null) {
                // For example, if the ring goes out of range, disconnect fires now and connect
                // retries after 5 s. The retry repeats after each further failure until
                // disconnect, or a new connect, cancels it.
                mainHandler.postDelayed({ connect(mac) }, RECONNECT_DELAY)
            }
            // Cleared after every drop, so pauseReconnect skips one reconnect only.
            reconnectPaused = false
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val service = g.getService(SERVICE_UUID)
            val notify = service?.getCharacteristic(NOTIFY_UUID)
            writeChar = service?.getCharacteristic(WRITE_UUID)
            // Failure is reported as connectError and the link is dropped. The state change that
            // follows reports connectError again, because connected was never set, and it
            // schedules a reconnect.
            if (status != BluetoothGatt.GATT_SUCCESS || notify == null || writeChar == null) {
                notifyCallbacks { it.connectError(IllegalStateException("ring service not found"), status) }
                g.disconnect()
                return
            }
            g.setCharacteristicNotification(notify, true)
            notify.getDescriptor(CCCD_UUID)?.let {
                g.writeDescriptor(it, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            }
            connected = true
            notifyCallbacks { it.connect() }
        }

        // Newer Android calls this overload with the value. Older releases call the deprecated one
        // below, which reads ch.value and ignores null.
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
            receive(value)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            receive(ch.value ?: return)
        }
    }
}
