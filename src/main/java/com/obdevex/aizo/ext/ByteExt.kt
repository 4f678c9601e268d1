/*
 * Byte-array helpers for frame parsing: split by field lengths, unsigned big- and little-endian
 * reads, hex output, big-endian int encoding, UTF-16BE text, and a lookup from MAC to device.
 */
package com.obdevex.aizo.ext

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import com.obdevex.ringsdk.ServiceSdkCommandV2

/**
 * 按长度切分；多出的字节成为最后一段，不足时各段截短。没有长度时每个字节一段
 */
fun ByteArray.split(vararg lengths: Int): List<ByteArray> {
    if (lengths.isEmpty()) return map { byteArrayOf(it) }
    val parts = ArrayList<ByteArray>()
    var from = 0
    for (len in lengths) {
        // A negative length counts as 0 and each end is clamped to size. For example, 5 bytes
        // split(2, 4) gives parts of 2 and 3 bytes, with nothing left over.
        val to = (from + maxOf(len, 0)).coerceAtMost(size)
        parts.add(copyOfRange(from, to))
        from = to
    }
    // Leftover bytes become one extra part. For example, 5 bytes split(2) gives parts of 2 and 3
    // bytes.
    if (from < size) parts.add(copyOfRange(from, size))
    return parts
}

/**
 * Java-facing name for the IntArray overload, which spreads into the vararg version.
 */
@JvmName("splitBy")
fun ByteArray.split(lengths: IntArray): List<ByteArray> = split(*lengths)

/** 大端无符号整数 */
fun ByteArray.toIntBig(): Int = fold(0) { v, b -> (v shl 8) or (b.toInt() and 0xFF) }

/**
 * Top-level form for Java callers. For example, [0x01, 0x2C] gives 300. With more than four bytes,
 * the left shifts drop the high bits, so only the last four bytes count.
 */
@JvmName("toIntBigOf")
fun toIntBig(bytes: ByteArray): Int = bytes.toIntBig()

/** 小端无符号整数 */
fun ByteArray.toIntSmall(): Int = reversedArray().toIntBig()

/**
 * Two uppercase digits per byte with no separator; a negative byte prints as its unsigned value,
 * so -1 gives FF.
 */
fun ByteArray.toHex(): String = joinToString("") { "%02X".format(it) }

/** len 字节大端 */
fun Int.toByteBig(len: Int = 1): ByteArray = ByteArray(len) { (this shr (8 * (len - 1 - it))).toByte() }

/** UTF-16 大端编码 */
fun String.unicodeEncode(): ByteArray = toByteArray(Charsets.UTF_16BE)

fun macToDevice(mac: String?): BluetoothDevice? {
    if (mac.isNullOrEmpty()) return null
    // ServiceSdkCommandV2.context must be set first; getRemoteDevice throws for a string that is
    // not a valid Bluetooth address.
    val manager = ServiceSdkCommandV2.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    return manager.adapter.getRemoteDevice(mac)
}

sealed class BooleanExt<out T>

class Success<T>(val data: T) : BooleanExt<T>()

object OtherWise : BooleanExt<Nothing>()
