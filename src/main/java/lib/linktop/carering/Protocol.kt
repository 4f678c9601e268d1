/*
 * Builds and reads the fixed 20-byte packets that carry commands to and data from a ring device
 * over Bluetooth LE, and holds the UUIDs and command codes they use. An outgoing command goes
 * through packData, which puts DATA_PKG_HEAD at index 0, the command at 1, the payload from 2 and
 * a checksum at 19. An incoming packet passes crc8Checker before its fields are decoded with
 * spell, spellSigned, parseState and the heart-rate and temperature converters. Other helpers scan
 * raw advertising data to recognise the device, compute HRV from a comma list, turn address and SN
 * strings into bytes, and route logging through a single switch.
 */
package lib.linktop.carering

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import lib.linktop.carering.ota.OtaTool

// ============== 调试日志开关 ==============
val CARE_RING_LOG_ON: Boolean = false

private const val TAG = "Protocol"

// 服务与特征UUID
val DATA_SER_UUID: UUID = UUID.fromString("00001822-0000-1000-8000-00805f9b34fb")
val DATA_CHA_ACC_UUID: UUID = UUID.fromString("000066ff-0000-1000-8000-00805f9b34fb")
val DATA_CHA_REP_UUID: UUID = UUID.fromString("000066fe-0000-1000-8000-00805f9b34fb")
const val CCC: String = "00002902-0000-1000-8000-00805f9b34fb"

// 开关
const val CTL_ON: Byte = 0x01
const val CTL_OFF: Byte = 0x00

// 数据包参数
const val DATA_PKG_HEAD_LEN = 1
const val DATA_PKG_DATA_LEN = 17
const val DATA_PKG_CMD_LEN = 1
const val DATA_PKG_CRC_LEN = 1
/**
 * 1 head + 17 data + 1 command + 1 checksum gives 20, matching the ByteArray(20) that every
 * packData allocates and the size crc8Checker demands.
 */
const val DATA_PKG_SIZE = DATA_PKG_HEAD_LEN + DATA_PKG_DATA_LEN + DATA_PKG_CMD_LEN + DATA_PKG_CRC_LEN
const val INDEX_PKG_HEAD = 0
const val INDEX_CMD = INDEX_PKG_HEAD + DATA_PKG_HEAD_LEN
const val INDEX_DATA_START = INDEX_CMD + DATA_PKG_CMD_LEN
const val INDEX_POST_CMD = 2
const val INDEX_POST_RESULT = 4
/**
 * 0 + 1 + 17 + 1 puts the checksum at index 19, the last byte of the packet.
 */
const val INDEX_CRC = INDEX_PKG_HEAD + DATA_PKG_HEAD_LEN + DATA_PKG_DATA_LEN + DATA_PKG_CMD_LEN

// 数据头
const val DATA_PKG_HEAD = 0xFE.toByte()

// 下发指令集
const val CMD_SET_HR_BT = 0x02.toByte()
const val CMD_SET_BO = 0x03.toByte()
const val CMD_TIMESTAMP_SYNC = 0x04.toByte()
const val CMD_CTL_BO = 0x05.toByte()
const val CMD_SET_BO_PARAM = 0x16.toByte()
const val CMD_SET_HR_MEASURE_PARAM = 0x3C.toByte()
const val CMD_GET_BT_DATA = 0x07.toByte()
const val CMD_DEVICE_SHUTDOWN = 0x08.toByte()
const val CMD_DEVICE_REBOOT = 0x09.toByte()
const val CMD_DEVICE_RESET = 0x0A.toByte()
const val CMD_DEVICE_FACTORY_TEST = 0x0B.toByte()
const val CMD_TEST_MODE = 0x39.toByte()
const val CMD_READ_ADDR = 0xF0.toByte()
const val CMD_RECEIVE_ADDR = 0xF1.toByte()
const val CMD_RECEIVE_BACKPACK = 0x80.toByte()
const val CMD_RECEIVE_VENDOR_VERIFY_R1 = 0x8D.toByte()
const val CMD_RECEIVE_VENDOR_VERIFY_RESULT = 0x8E.toByte()
const val CMD_CHECK_R2_PASS = 0x1C.toByte()
const val CMD_SET_BLUETOOTH_NAME = 0x1D.toByte()
const val CMD_WRITE_PRODUCT_MODEL = 0x1E.toByte()
const val CMD_SET_CHARGING_TYPE = 0x1A.toByte()
const val CMD_VENDOR_VERIFICATION = 0x1B.toByte()

const val CMD_SET_VENDOR_VERIFY_ENABLE = 0x19.toByte()

const val CMD_GET_DEVICE_INFO = 0x0F.toByte()
const val CMD_GET_DEVICE_SN = 0x10.toByte()
const val CMD_GET_BATTERY_INFO = 0x11.toByte()
const val CMD_DEVICE_AIRPLANE = 0x12.toByte()
const val CMD_WRITE_SN = 0x14.toByte()
const val CMD_DEVICE_BIND = 0x15.toByte()
const val CMD_SET_WORKOUT_MODE = 0x20.toByte()
const val CMD_SET_AUTH = 0x30.toByte()
const val CMD_GET_DEVICE_INFO_5 = 0x3D.toByte()

// 开发者相关
const val CMD_SET_DEVICE_FUNC_SWITCH = 0x31.toByte()
const val CMD_SET_AES_KEY = 0x34.toByte()
const val CMD_SET_AES_IV = 0x35.toByte()

// 开发者相关-三轴加速度传感器
const val CMD_DEBUG_ACC_SENSOR = 0x50.toByte()

// 接收历史数据
const val CMD_GET_HISTORICAL_DATA_COUNT = 0x0C.toByte()
const val CMD_GET_HISTORICAL_DATA_LIST = 0x0D.toByte()
const val CMD_CLEAR_HISTORICAL_DATA = 0x0E.toByte()

// 返回数据指令集
const val CMD_RECEIVE_OX_HR_HRV_DATA = 0x83.toByte()
const val CMD_RECEIVE_STEP_COUNT = 0x84.toByte()
const val CMD_RECEIVE_SKIN_TEMPERATURE = 0x85.toByte()
const val CMD_RECEIVE_HISTORICAL_DATA_COUNT = 0x81.toByte()
const val CMD_RECEIVE_HISTORICAL_DATA = 0x82.toByte()
const val CMD_RECEIVE_HISTORICAL_DATA_2 = 0x91.toByte()
const val CMD_RECEIVE_HISTORICAL_DATA_3 = 0x92.toByte()
const val CMD_RECEIVE_DEVICE_POWER = 0x86.toByte()
const val CMD_RECEIVE_DEVICE_INFO = 0x87.toByte()
const val CMD_RECEIVE_DEVICE_SN = 0x88.toByte()
const val CMD_RECEIVE_SOS = 0x89.toByte()
const val CMD_RECEIVE_SOS_INFO = 0x8A.toByte()
const val CMD_RECEIVE_DEVICE_INFO_5 = 0x8F.toByte()

// 开发者相关-三轴加速度传感器
const val CMD_RECEIVE_DEBUG_ACC_SENSOR_DATA = 0xBF.toByte()

// debug方案相关-血氧原始值
const val CMD_RECEIVE_OX_RAW_IR = 0xBB.toByte()
const val CMD_RECEIVE_OX_RAW_RED = 0xBC.toByte()

// debug方案相关-三轴加速度传感器
const val CMD_RECEIVE_ACC_DATA = 0xBE.toByte()

/**
 * crc不校验，字节数组长度需要是20
 */
fun ByteArray.crc8(): Int {
    // The checksum is a plain XOR of bytes 0..18, so it always stays in 0..255; for example head
    // 0xFE, command 0x04 and an all-zero payload give 0xFE xor 0x04 = 0xFA. An array shorter than
    // 19 bytes throws.
    var crc = 0
    for (i in 0 until 19) {
        crc = ((crc xor (this[i].toInt() and 0xFF)) and 0xFFFF)
    }
    return crc
}

/**
 * crc校验，字节数组长度需要是20
 */
fun ByteArray?.crc8Checker(): Boolean {
    this ?: return false
    // Null, a length other than 20 or a wrong head byte all give false before any checksum work;
    // byte 19 is masked so a stored 0xFA compares equal to the int 250.
    return if (this.size == 20 && this[0] == DATA_PKG_HEAD) (this.crc8() == (this[19].toInt() and 0xFF)) else false
}

/**
 * 封装数据包
 */
fun packData(cmd: Byte, vararg dataArray: Byte): ByteArray {
    // The payload lands at indexes 2..18, so it must fit in 17 bytes; the checksum is written last
    // because crc8 reads bytes 0..18, which must already be final.
    val byteArray = ByteArray(20)
    byteArray[INDEX_PKG_HEAD] = DATA_PKG_HEAD
    byteArray[INDEX_CMD] = cmd
    // 拷贝
    if (dataArray.isNotEmpty()) {
        System.arraycopy(dataArray, 0, byteArray, INDEX_DATA_START, dataArray.size)
    }
    byteArray[INDEX_CRC] = byteArray.crc8().toByte()
    logd(TAG, "packData: ${byteArray.toByteArrayString()}")
    return byteArray
}

/**
 * 封装数据包
 */
fun packData(cmd: Byte): ByteArray {
    // With no payload the checksum reduces to DATA_PKG_HEAD xor cmd.
    val byteArray = ByteArray(20)
    byteArray[INDEX_PKG_HEAD] = DATA_PKG_HEAD
    byteArray[INDEX_CMD] = cmd
    byteArray[INDEX_CRC] = byteArray.crc8().toByte()
    logd(TAG, "packData2: ${byteArray.toByteArrayString()}")
    return byteArray
}

/**
 * 根据命令和多个字节数组创建一个新的字节数组。
 *
 * @param cmd 一个字节，表示命令。
 * @param dataArray 一个也行多个字节，表示需要放入字节数组的内容。
 * @return 一个新的字节数组。
 */
fun packData(cmd: Byte, vararg dataArray: ByteArray): ByteArray {
    val byteArray = ByteArray(20)
    // 设置头
    byteArray[INDEX_PKG_HEAD] = DATA_PKG_HEAD
    // 设置命令
    byteArray[INDEX_CMD] = cmd
    // 填字节
    if (dataArray.isNotEmpty()) {
        // Arrays are laid back to back from index 2, so a 4-byte and a 2-byte array fill 2..5 and
        // 6..7; their combined size must fit the 17 data bytes.
        var curI = INDEX_DATA_START
        dataArray.forEach { byteArrayData ->
            System.arraycopy(byteArrayData, 0, byteArray, curI, byteArrayData.size)
            curI += byteArrayData.size
        }
    }
    // 设置校验
    byteArray[INDEX_CRC] = byteArray.crc8().toByte()
    logd(TAG, "packData2: ${byteArray.toByteArrayString()}")
    return byteArray
}

/**
 * 分割
 */
fun Int.split(size: Int = 1): ByteArray {
    val byteArray = ByteArray(size)
    for (i in 0 until size) {
        // Bytes come out low first: 0x1234.split(2) gives [0x34, 0x12], and the default size of 1
        // keeps only the lowest byte.
        byteArray[i] = ((this shr i * 8) and 0xFF).toByte()
    }
    return byteArray
}

/**
 * 将多个byte（最多4个）合成一个int
 */
fun spell(vararg b: Byte): Int {
    var sum = 0
    var i = 0
    while (i < b.size) {
        // Each byte is masked before shifting, so all bytes count as unsigned and spell(0x34,
        // 0x12) is 0x1234, the inverse of split; four bytes with the top bit set give a negative
        // Int.
        sum = sum or ((b[i].toInt() and 0xff shl i * 8))
        i++
    }
    return sum
}

/**
 * 拼接带符号的多个字节为一个整数
 *
 * @param b 字节数组，包含待拼接的字节
 * @return 拼接后的整数
 */
fun spellSigned(vararg b: Byte): Int {
    var sum = b[0].toInt() and 0xFF // 初始化为第一个字节的值

    for (i in 1 until b.size) { // 从第二个字节开始拼接
        // Only the last byte is sign-extended, so the last byte carries the sign:
        // spellSigned(0xFE, 0xFF) is -2.
        val byteValue = (if (i == b.size - 1) b[i].toInt() else b[i].toInt() and 0xFF) shl (i * 8) // 将字节转换为整数并左移i * 8位
        sum = sum or byteValue // 将字节值与当前和进行或运算，然后赋值给sum
    }

    return sum // 返回拼接后的结果
}

/**
 * 将byte转换为二进制位数组（低位在前）
 */
fun Byte.byteToBitArray(size: Int = 8): IntArray {
    val bit = IntArray(size)
    for (i in 0 until size) {
        // Index 0 holds the lowest bit, so 0x05 gives [1,0,1,0,0,0,0,0].
        bit[i] = this.toInt() shr i and 1
    }
    return bit
}

/**
 * 将一个八位二进制数转换为Byte(int)
 */
fun IntArray.bitArrayToByte(): Byte {
    var value = 0
    for ((index, bit) in this.withIndex()) {
        // Index 0 is treated as the most significant bit here, the reverse of byteToBitArray, so
        // [0,0,0,0,0,1,0,1] gives 5; feeding byteToBitArray output straight back reverses the
        // bits.
        value = value or (bit shl this.size - 1 - index)
    }
    return value.toByte()
}

/**
 * 二进制转换十进制
 */
private fun binary2Decimal(vararg bit: Int): Int {
    // bit[0] has weight 1 and each later entry doubles, so (1, 1, 0, 0) gives 3.
    var sum = 0.0
    val len = bit.size
    for (i in 0 until len) {
        sum += 2.0.pow(i.toDouble()) * bit[i]
    }
    return sum.toInt()
}

/**
 * 返回[bit7, bit6, bit5, 运动值, 运动模式]，无运动模式时最后一位为0
 */
fun Byte.parseState(hasWorkoutMode: Boolean, motionByte: Byte): IntArray {
    val result: IntArray
    // Bits 7, 6 and 5 become the first three entries; the low bits form the high byte of the
    // motion value, and motionByte is its low byte.
    val bitArray = this.byteToBitArray(8)
    if (hasWorkoutMode) {
        // Example with hasWorkoutMode: state 0x93 and motionByte 0x10 give bit 4 = 1 as workout
        // mode, bits 0..3 = 3, motion 3 shl 8 + 16 = 784, result [1, 0, 0, 784, 1].
        val workoutMode = bitArray[4]
        val motion = binary2Decimal(bitArray[0], bitArray[1], bitArray[2], bitArray[3]) shl 8
        result = intArrayOf(
            bitArray[7], bitArray[6], bitArray[5],
            motion + spell(motionByte),
            workoutMode
        )
    } else {
        // Without workout mode bit 4 joins the motion value, so the same 0x93 and 0x10 give (1 + 2
        // + 16) shl 8 + 16 = 4880 and result [1, 0, 0, 4880, 0].
        val motion =
            binary2Decimal(bitArray[0], bitArray[1], bitArray[2], bitArray[3], bitArray[4]) shl 8
        result = intArrayOf(
            bitArray[7], bitArray[6], bitArray[5],
            motion + spell(motionByte),
            0
        )
    }
    return result
}

/**
 * 字节转心率（-1时返回0）
 */
fun Byte.toHeartRate() = if (this.toInt() != -1) this.toInt() and 0xFF else 0

/**
 * 字节转温度
 */
fun Byte.toSkinTemperature() = if (this.toInt() == -1) 0.0 else {
    // The byte is read unsigned and a positive value maps to (raw + 200) / 10, so 0x96 (150) gives
    // 35.0; 0 stays 0.0 and 0xFF was already turned into 0.0.
    val originTm = this.toInt() and 0xFF
    (if (originTm > 0) (originTm + 200) / 10.0 else originTm.toDouble())
}

/**
 * 二进制到对应的字符（16进制）输出用“, ”分割
 */
fun ByteArray?.toByteArrayString(): String {
    // Null and empty arrays both give an empty string; otherwise the output looks like "[0xfe,
    // 0x04]" in lowercase hex.
    this ?: return ""
    if (this.isEmpty()) {
        return ""
    }
    val sb = StringBuilder()
    for (i in this.indices) {
        val temp = this[i]
        if (i == 0) {
            sb.append("[")
        }
        var tmpStr = temp.toHexString(true)
        if (tmpStr.length <= 1) {
            sb.append("0x0")
            sb.append(tmpStr)
        } else {
            sb.append("0x")
            sb.append(tmpStr)
        }
        if (i < this.size - 1) {
            sb.append(", ")
        } else {
            sb.append("]")
        }
    }
    return sb.toString()
}

/**
 * 二进制转换为16进制，addZero时不足位数补0（一个字节两个16进制）
 */
fun Byte.toHexString(addZero: Boolean): String {
    // Masking with 0xFF prints bytes unsigned, so -2 becomes "fe" rather than "-2"; 5 becomes "5",
    // or "05" when addZero is set.
    return this.toInt().and(0xFF).toString(16).let {
        if (addZero && it.length <= 1) {
            "0$it"
        } else {
            it
        }
    }
}

/**
 * Rounds to the nearest whole number, so 10 gives 3 (from 3.16); a negative receiver yields NaN,
 * which roundToInt rejects with an exception.
 */
fun Int.toSqrt() = sqrt(this.toDouble()).roundToInt()


/**
 * post到UI线程执行block
 */
fun <T> T.applyOnUi(block: T.() -> Unit): T {
    // block is wrapped in a Runnable and handed to post with the receiver as its this, and the
    // receiver is returned at once without waiting for block to run.
    post(Runnable {
        block()
    })
    return this
}

/**
 * ByteArray 格式化字符串输出，symbol：分隔符，是否补0，不足位数补0（一个字节两个16进制）
 */
fun ByteArray.formatString(symbol: String, addZero: Boolean): String {
    val builder = StringBuilder()
    this.forEach {
        builder.append(it.toHexString(addZero)).append(symbol)
    }
    // Only one trailing character is removed, so the trailing separator is fully stripped only
    // when symbol is one character; [0x0A, 0xFF] with ":" and addZero gives "0A:FF".
    if (builder.isNotEmpty()) builder.deleteCharAt(builder.length - 1)
    return builder.toString().uppercase(Locale.US)
}

/**
 * 打印i日志
 */
fun logi(tag: String, msg: String) {
    // All four log helpers check CARE_RING_LOG_ON first; with it declared false nothing reaches
    // Log, though callers still build their message strings.
    if (CARE_RING_LOG_ON) {
        Log.i(tag, msg)
    }
}

/**
 * 打印d日志
 */
fun logd(tag: String, msg: String) {
    if (CARE_RING_LOG_ON) {
        Log.d(tag, msg)
    }
}

/**
 * 打印e日志
 */
fun loge(tag: String, msg: String) {
    if (CARE_RING_LOG_ON) {
        Log.e(tag, msg)
    }
}

/**
 * 打印e日志
 */
fun loge(tag: String, msg: String, e: Throwable) {
    if (CARE_RING_LOG_ON) {
        Log.e(tag, msg, e)
    }
}

/**
 * 是否是cr设备
 *
 */
fun ByteArray.isCareRingDevice(): Boolean {
    var result = false
    val rawBytes = this
    // Advertising data is read as a run of structures, each a length byte counting the type byte
    // plus its data, followed by that type and data.
    val byteBuffer = ByteBuffer.wrap(rawBytes).order(ByteOrder.LITTLE_ENDIAN)
    var maxAdvLength = 0
    // 读取广播
    while (byteBuffer.remaining() > 2) {
        maxAdvLength = byteBuffer.get().toInt() and 0x000000FF
        // A zero length ends the scan, since no further structures follow.
        if (maxAdvLength == 0) {
            // 没数据结束
            break
        }
        val adType = byteBuffer.get().toInt() and 0x000000FF
        var len = maxAdvLength
        // len now counts only the data bytes after the type byte.
        len -= 1
        when (adType) {
            // AD types 0x02 and 0x03 list 16-bit service UUIDs; each little-endian short is
            // expanded into the full UUID text. Example: [0x03, 0x03, 0xF5, 0xFE] reads 0xFEF5,
            // which matches and returns true.
            0x02, 0x03 -> while (len >= 2 && byteBuffer.remaining() >= 2) {
                if (String.format("%08x-0000-1000-8000-00805f9b34fb", byteBuffer.short) == "0000fef5-0000-1000-8000-00805f9b34fb") {
                    result = true
                    break
                }
                len -= 2
            }

            // AD types 0x06 and 0x07 list 128-bit service UUIDs, each compared with
            // OtaTool.OTA_UUID_SERVICE.
            0x06, 0x07 -> while (len >= 16 && byteBuffer.remaining() >= 16) {
                // 小端序：先低64位，后高64位
                val leastSigBits = byteBuffer.long
                val mostSigBits = byteBuffer.long
                if (UUID(mostSigBits, leastSigBits) == OtaTool.OTA_UUID_SERVICE) {
                    result = true
                    break
                }
                len -= 16
            }

            else -> {}
        }
        // Stops when the structure claims more bytes than remain, because moving position past the
        // limit would throw.
        if (len > byteBuffer.remaining()) {
            break
        }
        // Skips the unread data of this structure, or all of it for types not handled above.
        byteBuffer.position(byteBuffer.position() + len)
    }
    return result
}

/**
 *  获取hrv
 */
fun String?.toHrv(hr: Int): Int {
    // Null, empty or comma-free input returns -1; each list entry is turned into 60000 / value
    // before successive differences are taken.
    if (!this.isNullOrEmpty() && this.contains(",")) {
        val splitHrvArray = this.split(",")
        val nn50Number = splitHrvArray.size
        var preRrHrv: Double? = null
        var curRrHrv: Double
        var sumRrHrv = 0.0
        var sqrt = 0.0
        splitHrvArray.forEach {
            val rrHr = it.toInt()
            curRrHrv = 60000.0 / rrHr
            sumRrHrv += rrHr
            preRrHrv?.let { pre ->
                sqrt += (curRrHrv - pre).pow(2.0)
            }
            preRrHrv = curRrHrv
        }
        val resultRrHr = (sumRrHrv / nn50Number)
        // The mean of the raw entries must lie within hr ± 1; otherwise the result is 0. Example:
        // "60,62" with hr 61 gives mean 61, intervals 1000 and 967.74, squared difference 1040.7,
        // divided by 1 and rooted to 32.
        if (resultRrHr >= hr - 1 && resultRrHr <= hr + 1) {
            sqrt /= nn50Number - 1
            sqrt = sqrt(sqrt)
        } else {
            sqrt = 0.0
        }
        return sqrt.roundToInt()
    } else {
        return -1
    }
}

/**
 * 不足位数时，在数值左边补进0，length：目标长度
 */
fun String?.addZeroForNumString(length: Int): String? {
    // Null returns null; a string already at or beyond length is returned unchanged, and "7" with
    // length 3 becomes "007".
    var tempF: String? = this ?: return null
    while (tempF!!.length < length) {
        val sb = StringBuffer()
        sb.append("0").append(tempF)
        tempF = sb.toString()
    }
    return tempF
}

/**
 * 字符串转byte6
 */
fun String?.toBtAddressByteArray(): ByteArray {
    // The array starts as six zeros, so null leaves all zeros and fewer than six parts leave
    // trailing zeros; "AA:BB:CC:DD:EE:FF" gives bytes 0xAA through 0xFF in order.
    val byteArray = ByteArray(6)
    for (i in byteArray.indices) {
        byteArray[i] = 0x00
    }
    if (this != null) {
        var bt = this.uppercase(Locale.ROOT)
        val btArray = bt.split(":")
        for ((index, str) in btArray.withIndex()) {
            byteArray[index] = str.toInt(16).toByte()
        }
    }
    return byteArray
}

/**
 * SN字符串转byte8
 */
fun String?.toSnByteArray(): ByteArray {
    // Only a 16-character string is parsed, two hex digits per byte in order; any other length
    // gives eight zero bytes, and a non-hex pair throws.
    val byteArray = ByteArray(8)
    for (i in byteArray.indices) {
        byteArray[i] = 0x00
    }
    if (!isNullOrEmpty() && length == 16) {
        for (i in byteArray.indices) {
            byteArray[i] = subSequence(i * 2, (i + 1) * 2).toString().toInt(16).toByte()
        }
    }
    return byteArray
}


/**
 * Null gives 0 and any other value, including false or 0, gives 1.
 */
fun Any?.asBit(): Int {
    return if (this == null) 0 else 1
}
