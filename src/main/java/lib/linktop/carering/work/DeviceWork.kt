/*
 * Drives the ring's device-level commands (info, serial, battery, bind and unbind, reset, reboot,
 * shutdown, raw writes, memory reads, accelerometer debug) and routes the replies back to the
 * callers. Each public request stores its callback in a field and then sends a command. Later,
 * parseData handles data packets by the command byte at index 1, and backPack handles
 * acknowledgements by the command byte at index 2. Most callbacks are cleared after one delivery,
 * so a new request replaces any pending callback of the same kind. Every callback is invoked
 * through post rather than on the thread that received the packet.
 */
package lib.linktop.carering.work

import kotlin.Triple
import kotlin.Unit
import kotlin.text.Charsets

import lib.linktop.carering.CMD_DEBUG_ACC_SENSOR
import lib.linktop.carering.CMD_DEVICE_BIND
import lib.linktop.carering.CMD_DEVICE_REBOOT
import lib.linktop.carering.CMD_DEVICE_RESET
import lib.linktop.carering.CMD_DEVICE_SHUTDOWN
import lib.linktop.carering.CMD_GET_BATTERY_INFO
import lib.linktop.carering.CMD_GET_DEVICE_INFO
import lib.linktop.carering.CMD_GET_DEVICE_SN
import lib.linktop.carering.CMD_READ_ADDR
import lib.linktop.carering.CMD_WRITE_PRODUCT_MODEL
import lib.linktop.carering.CMD_WRITE_SN
import lib.linktop.carering.ICareRingManager
import lib.linktop.carering.addZeroForNumString
import lib.linktop.carering.asBit
import lib.linktop.carering.bitArrayToByte
import lib.linktop.carering.byteToBitArray
import lib.linktop.carering.formatString
import lib.linktop.carering.logi
import lib.linktop.carering.packData
import lib.linktop.carering.post
import lib.linktop.carering.postDelayed
import lib.linktop.carering.removePostCallback
import lib.linktop.carering.spell
import lib.linktop.carering.split
import lib.linktop.carering.toBtAddressByteArray
import lib.linktop.carering.toByteArrayString
import lib.linktop.carering.toHexString
import lib.linktop.carering.toSnByteArray
import lib.linktop.carering.api.BatteryInfo
import lib.linktop.carering.api.DeviceApi
import lib.linktop.carering.api.DeviceInfo

/**
 * Links the Worker transport (sendCommand, writeData, addResult) to the DeviceApi requests,
 * keeping one pending callback per request type as mutable state.
 */
internal class DeviceWork(manager: ICareRingManager) : Worker(manager), DeviceApi {
    private val tag = DeviceWork::class.java.simpleName

    /**
     * Five-second guard started by bind(). If no 0x15 acknowledgement has cleared cbBind by then,
     * the caller gets -1 and the callback is dropped. A success clears cbBind but leaves this
     * runnable scheduled, so when it fires later it finds null and does nothing.
     */
    private val bindTimeOut = object : Runnable{
        override fun run() {
            this@DeviceWork.cbBind?.let{ cb ->
                post({ cb.invoke(-1) })
            }
            this@DeviceWork.cbBind = null

            removePostCallback(this)
        }
    }

    /**
     * Same guard as bindTimeOut, but it watches cbUnbind, which unbind() arms.
     */
    private val unbindTimeOut = object : Runnable{
        override fun run() {
            this@DeviceWork.cbUnbind?.let{ cb ->
                post({ cb.invoke(-1) })
            }
            this@DeviceWork.cbUnbind = null

            removePostCallback(this)
        }
    }

    /**
     * One-shot callbacks: parseData or backPack sets each to null after it delivers.
     */
    private var mCbDeviceInfoResult: ((deviceInfo: DeviceInfo) -> Unit)? = null
    private var mSnResultCb: ((data: String) -> Unit)? = null
    private var cbWriteInfo: ((code: Int?) -> Unit)? = null
    /**
     * Last battery reading, kept across packets so the level logic in the 0x86 branch can compare
     * against it. The result callback is not cleared, so every 0x86 packet reports to it.
     */
    var mBatteryInfo: BatteryInfo? = null
    var mBatteryInfoResultCb: ((info: BatteryInfo) -> Unit)? = null
    private var cbBind: ((code: Int?) -> Unit)? = null
    private var cbUnbind: ((code: Int?) -> Unit)? = null
    private var cbReset: ((code: Int?) -> Unit)? = null
    private var cbBindState: ((isBind: Boolean) -> Unit)? = null
    /**
     * The accelerometer and memory-read callbacks are also kept after delivery, so they fire for
     * every matching packet.
     */
    private var mCbDebugAccSensor: ((info: Triple<Int, Int, Int>) -> Unit)? = null
    private var mCbReadAddr: ((data: ByteArray) -> Unit)? = null

    /**
     * Data packets carry the reply type at index 1, masked to 0..255 so values such as 0x87
     * compare correctly against the signed byte. Each branch reads fixed offsets, which assumes
     * packets are long enough: up to index 17 for 0x86, 0x87 and 0xF1.
     */
    override fun parseData(data: ByteArray) {
        val cmd = data[1].toInt() and 0xFF
        when {
            cmd == 0x87 -> {
                // Only element 0 of this bit array is used below, as the ring-state support flag.
                val bitArray = data[17].byteToBitArray()

                // 硬件版本
                val version = spell(data[2])
                // 软件版本
                val softwareVersion = spell(data[3])
                // MAC地址
                val btAddress = (byteArrayOf(data[9], data[8], data[7], data[6], data[5], data[4])).formatString(":", true)
                // SN
                val sn = (byteArrayOf(data[10], data[11], data[12])).formatString(".", false)
                // 供应商id
                val vendorId = spell(data[15])
                // 产品型号
                val productModel = if (data[16].toInt() == 0x00) null else spell(data[16])
                // Bytes 4..9 above are read in reverse order to build the MAC text. A zero
                // product-model byte becomes null rather than a value.
                val isSupportRingState = if (bitArray[0] == 1) true else false

                val info = DeviceInfo(version, softwareVersion, btAddress, sn, vendorId, productModel, isSupportRingState)
                this@DeviceWork.mCbDeviceInfoResult?.let { cb ->
                    post({ cb.invoke(info) })
                }
                this@DeviceWork.mCbDeviceInfoResult = null
            }
            // Battery packet. When bytes 2 and 3 are both zero, the packet carries version and
            // charge-type data instead of a level. Otherwise, bytes 2..3 hold a raw level that is
            // smoothed against the previous reading.
            cmd == 0x86 -> {
                val chargingState = spell(data[4])

                if (data[2].toInt() == 0 && data[3].toInt() == 0) {
                    val version = spell(data[5])
                    // A charge type of two zero bytes means none is reported, so it is stored as
                    // null.
                    val chargeType = if (data[6].toInt() == 0 && data[7].toInt() == 0) null else spell(data[6], data[7])
                    this@DeviceWork.mBatteryInfo = BatteryInfo(chargeType, version, chargingState)
                } else {
                    val batteryLevel = spell(data[2], data[3])

                    val deviceType = manager.isRingWirelessType
                    // The smoothed level depends on the raw value, whether the ring is charging
                    // (state 1), and the manager's wireless-type flag.
                    var curBatteryLevelWith = toBatteryLevelWith(batteryLevel, chargingState == 1, deviceType)

                    val curBatteryInfo: BatteryInfo?
                    val locBatteryInfo = this@DeviceWork.mBatteryInfo
                    if (locBatteryInfo != null) {
                        // When the charging state flips, the previous level is kept unchanged for
                        // this packet, so the first reading after plugging in or unplugging never
                        // moves the level.
                        if (chargingState != locBatteryInfo.state) {
                            curBatteryInfo = BatteryInfo(batteryLevel, locBatteryInfo.level, chargingState)
                        } else {
                            // While not charging, the level may only stay the same or fall. For
                            // example, with a previous level of 60, a computed 62 becomes 60 but a
                            // computed 58 stays 58. While charging, the rule is the mirror image:
                            // it may only stay the same or rise.
                            if (chargingState == 0) {
                                if (curBatteryLevelWith >= locBatteryInfo.level) {
                                    curBatteryLevelWith = locBatteryInfo.level
                                }
                            } else {
                                if (curBatteryLevelWith <= locBatteryInfo.level) {
                                    curBatteryLevelWith = locBatteryInfo.level
                                }
                            }

                            curBatteryInfo = BatteryInfo(batteryLevel, curBatteryLevelWith, chargingState)
                        }
                    } else {
                        curBatteryInfo = BatteryInfo(batteryLevel, curBatteryLevelWith, chargingState)
                    }

                    this@DeviceWork.mBatteryInfo = curBatteryInfo
                }

                // Both packet kinds update mBatteryInfo, so the callback fires for info-only
                // packets as well as level packets.
                this@DeviceWork.mBatteryInfo?.let{ info ->
                    this@DeviceWork.mBatteryInfoResultCb?.let{ cb ->
                        post({ cb.invoke(info) })
                    }
                }
            }
            // Serial reply, which answers both getSN and getBindState because both send
            // CMD_GET_DEVICE_SN. The 8 bytes from offset 2 are concatenated as hex.
            cmd == 0x88 -> {
                val sn = ByteArray(8)
                System.arraycopy(data, 2, sn, 0, 8)

                var snString = ""
                for (i in 0..7) {
                    snString += sn[i].toHexString(true)
                }

                // Leading zero digits of the padded serial are dropped before delivery.
                snString = snString.trimStart('0')
                // Only a byte value of exactly 0x01 at index 16 counts as bound.
                val isBind = if (data[16].toInt() == 0x01) true else false

                this@DeviceWork.mSnResultCb?.let { cb ->
                    post({ cb.invoke(snString) })
                }
                this@DeviceWork.mSnResultCb = null

                this@DeviceWork.cbBindState?.let { cb ->
                    post({ cb.invoke(isBind) })
                }
                this@DeviceWork.cbBindState = null
            }
            // Memory-read reply: always 16 bytes from offset 2, whatever size readAddr requested.
            cmd == 0xF1 -> {
                val contentByteArray = ByteArray(16)
                System.arraycopy(data, 2, contentByteArray, 0, 16)

                this@DeviceWork.mCbReadAddr?.let{ cb ->
                    post({ cb.invoke(contentByteArray) })
                }
            }
            // Accelerometer debug sample: three 2-byte axis values combined by spell, delivered as
            // x, y, z.
            cmd == 0xBF -> {
                val acc_x = spell(data[2], data[3])
                val acc_y = spell(data[4], data[5])
                val acc_z = spell(data[6], data[7])

                val accXyz = Triple(acc_x, acc_y, acc_z)
                this@DeviceWork.mCbDebugAccSensor?.let{ cb ->
                    post({ cb.invoke(accXyz) })
                }
            }
        }
    }

    /**
     * Acknowledgements name the confirmed command at index 2. Most are only logged. Reset, raw
     * writes and bind/unbind also complete their stored callbacks with code 0. super.backPack runs
     * afterwards for every acknowledgement, including the ones not handled here.
     */
    override fun backPack(data: ByteArray) {
        val cmd = data[2].toInt() and 0xFF

        when {
            cmd == 0x08 -> logi(tag, "send command success: CMD_DEVICE_SHUTDOWN")
            cmd == 0x09 -> logi(tag, "send command success: CMD_DEVICE_REBOOT")
            cmd == 0x0A -> {
                logi(tag, "send command success: CMD_DEVICE_RESET")

                // Reset success is reported through postDelayed rather than post.
                this.cbReset?.let { cb ->
                    postDelayed({ cb.invoke(0) })
                }
                this.cbReset = null
            }
            cmd == 0x14 -> {
                logi(tag, "send command success: CMD_WRITE_SN")

                this@DeviceWork.cbWriteInfo?.let { cb ->
                    post({ cb.invoke(0) })
                }
                this@DeviceWork.cbWriteInfo = null
            }
            cmd == 0x0F -> logi(tag, "send command success: CMD_GET_DEVICE_INFO")
            cmd == 0x10 -> logi(tag, "send command success: CMD_GET_DEVICE_SN")
            cmd == 0x11 -> logi(tag, "send command success: CMD_GET_DEVICE_POWER")
            // Bind and unbind send the same command, so one acknowledgement completes whichever
            // callback is pending with 0. If both are pending, both get 0.
            cmd == 0x15 -> {
                logi(tag, "send command success: CMD_DEVICE_BIND")

                // The bind callback is posted first and then delayed again from inside that post
                // before it runs.
                this.cbBind?.let { cb ->
                    post({
                        postDelayed({ cb(0) })
                    })
                }
                this.cbBind = null

                this.cbUnbind?.let { cb ->
                    postDelayed({ cb(0) })
                }
                this.cbUnbind = null
            }
            cmd == 0x1E -> logi(tag, "send command success: CMD_WRITE_PRODUCT_MODEL")
            cmd == 0xF0 -> logi(tag, "send command success: CMD_READ_ADDR")
            cmd == 0x50 -> logi(tag, "send command success: CMD_DEBUG_ACC_SENSOR")
        }

        super.backPack(data)
    }

    override fun getDeviceInfo(result: ((deviceInfo: DeviceInfo) -> Unit)?) {
        this.mCbDeviceInfoResult = result
        sendCommand(CMD_GET_DEVICE_INFO)
    }

    /**
     * A null argument still takes a slot in the packet: color and size fall back to 0, and the
     * flag byte built from asBit marks which of the four fields were given. The device
     * acknowledges with 0x14, which invokes result with 0.
     */
    override fun writeInfo(color: Int?, size: Int?, btAddress: String?, sn: String?, result: ((code: Int?) -> Unit)?) {
        this.cbWriteInfo = result

        val colorByteArray = byteArrayOf((color ?: 0).toByte())
        val sizeByteArray = byteArrayOf((size ?: 0).toByte())
        val btAddressByteArray = btAddress.toBtAddressByteArray()
        // The serial text is padded to 16 characters before it is converted to bytes.
        val snByteArray = sn.addZeroForNumString(16).toSnByteArray()
        // Flag order is color, size, address, serial, followed by four zero bits, packed into one
        // byte by bitArrayToByte.
        val bitArray = intArrayOf(color.asBit(), size.asBit(), btAddress.asBit(), sn.asBit(), 0, 0, 0, 0)

        logi(tag, "writeInfo, colorByteArray:${colorByteArray.toByteArrayString()}")
        logi(tag, "writeInfo, sizeByteArray:${sizeByteArray.toByteArrayString()}")
        logi(tag, "writeInfo, btAddressByteArray:${btAddressByteArray.toByteArrayString()}")
        logi(tag, "writeInfo, snByteArray:${snByteArray.toByteArrayString()}")
        logi(tag, "writeInfo, bitArray:${bitArray.contentToString()}")

        writeData(packData(CMD_WRITE_SN, *arrayOf(colorByteArray, sizeByteArray, btAddressByteArray, snByteArray, byteArrayOf(bitArray.bitArrayToByte()))))
    }

    override fun getSN(result: ((data: String) -> Unit)?) {
        this.mSnResultCb = result
        sendCommand(CMD_GET_DEVICE_SN)
    }

    override fun getBatteryInfo(result: ((info: BatteryInfo) -> Unit)?) {
        this.mBatteryInfoResultCb = result
        sendCommand(CMD_GET_BATTERY_INFO)
    }

    override fun airplane() {
        sendCommand(0x0B)
    }

    override fun bind(result: ((code: Int?) -> Unit)?) {
        this.cbBind = result

        removePostCallback(bindTimeOut)
        postDelayed(bindTimeOut, 5000L)
        bind(true)
    }

    /**
     * Shares CMD_GET_DEVICE_SN with getSN. Calling both before the reply arrives lets a single
     * 0x88 packet answer both.
     */
    override fun getBindState(result: ((isBind: Boolean) -> Unit)?) {
        this.cbBindState = result
        sendCommand(CMD_GET_DEVICE_SN)
    }

    override fun shutdown() {
        sendCommand(CMD_DEVICE_SHUTDOWN)
    }

    fun factoryTest() {
        sendCommand(0x12)
    }

    /**
     * Unlike the other requests, this callback is handed to addResult instead of a field, so
     * backPack here only logs 0x1E before passing the acknowledgement to super.
     */
    override fun writeProductModel(model: String, result: ((code: Int?) -> Unit)?) {
        addResult(CMD_WRITE_PRODUCT_MODEL, result)
        val modelByteArray = model.toByteArray(Charsets.US_ASCII)
        writeData(packData(CMD_WRITE_PRODUCT_MODEL, *arrayOf(modelByteArray)))
    }

    /**
     * addr and offset are each split with width 4 and size with width 1, in that order. The reply
     * arrives as a 0xF1 packet.
     */
    override fun readAddr(addr: Int, offset: Int, size: Int, result: ((data: ByteArray) -> Unit)?) {
        this.mCbReadAddr = result
        writeData(packData(CMD_READ_ADDR, *arrayOf(addr.split(4), offset.split(4), size.split(1))))
    }

    /**
     * The enable flag travels as one byte, 1 or 0. Samples arrive as 0xBF packets for as long as
     * the device keeps sending them.
     */
    override fun debugAccSensor(enable: Boolean, result: ((acc: Triple<Int, Int, Int>) -> Unit)?) {
        this.mCbDebugAccSensor = result
        writeData(packData(CMD_DEBUG_ACC_SENSOR, if (enable) 1 else 0))
    }

    fun getLog() {
        sendCommand(0xAA.toByte())
    }

    /**
     * Cancels any earlier unbind timeout before arming a new five-second one, so repeated calls
     * keep only the latest timer and callback.
     */
    override fun unbind(result: ((code: Int?) -> Unit)?) {
        this.cbUnbind = result

        removePostCallback(unbindTimeOut)
        postDelayed(unbindTimeOut, 5000L)
        bind(false)
    }

    /**
     * Shared by bind and unbind, which differ only in the payload byte: 1 to bind, 0 to unbind.
     */
    private fun bind(bind: Boolean) {
        writeData(packData(CMD_DEVICE_BIND, if (bind) 1 else 0))
    }

    override fun reboot() {
        sendCommand(CMD_DEVICE_REBOOT)
    }

    /**
     * The callback is completed only by the 0x0A acknowledgement. No timeout is armed, so without
     * that acknowledgement it stays pending until the next reset() replaces it.
     */
    override fun reset(result: ((code: Int?) -> Unit)?) {
        this.cbReset = result
        sendCommand(CMD_DEVICE_RESET)
    }
}
