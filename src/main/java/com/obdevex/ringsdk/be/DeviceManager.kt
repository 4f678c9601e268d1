/*
 * Holds the one bound device record and sends ring commands through BtHelper, launching each
 * request in aLifeScope and running the blocking call inside Ktx.runIo before awaiting the reply.
 * Most request methods pass a command byte array and an expected reply header, then give the byte
 * at index 2 of the reply to the caller's callback as a status. Replies that are missing or too
 * short become an error value, which is -1 for the read methods and 0 for the write methods.
 * Binding stores a new BeDevice and then starts the device-info task. Unbinding clears that
 * device, closes aLifeScope and clears the BtHelper callbacks.
 */
package com.obdevex.ringsdk.be

import com.android.ktx.coroutinescope.Ktx
import com.obdevex.aizo.ext.macToDevice
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.sdk.callback.AizoDeviceConnectCallback
import com.obdevex.ringsdk.bean.DeviceSmartTouchMode
import com.obdevex.ringsdk.bean.DeviceSwitchConfig
import com.obdevex.ringsdk.bean.FirmwareParams
import com.obdevex.ringsdk.bean.VibrationModeBean
import com.obdevex.ringsdk.bean.WatchAboutBean
import com.obdevex.ringsdk.bean.WatchStatusBean
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.callback.DeviceSmartTouchModeCallback
import com.obdevex.ringsdk.callback.ICallback
import com.obdevex.ringsdk.callback.VibrationModeCallback
import com.obdevex.ringsdk.ext.logIx

/**
 * Description:
 * 全局主要设备管理类，支持连接、断开等操作
 */
object DeviceManager : BaseManager() {
    /**
     * Looked up on each access, so it follows the device now connected.
     */
    val mac: String
        get() = macLookup()

    /**
     * Set by notifyBoundDevice and reset to null by notifyUnboundDevice.
     */
    var currentDevice: BeDevice? = null

    var sosState: Int = -1

    //观看手表状态
    var wachStatus: WatchStatusBean? = null

    //观看手表关于
    var watchAbout: WatchAboutBean? = null

    //观看手表开关直播
    var watchSwitchLive: DeviceSwitchConfig? = null

    //绑定指定的设备  用户必须主动调用绑定
    fun notifyBoundDevice(deviceName: String = "", deviceMac: String, callback: BCallback) {
        val boundDevice = BeDevice().apply {
            mac = deviceMac
            name = deviceName
        }
        // The callback reports true as soon as the record is stored, without any exchange with the
        // device.
        currentDevice = boundDevice
        callback.result(true)
        // The info request is launched only after the caller has been told the bind succeeded.
        getDeviceInfo()
    }

    //解绑当前设备  用户可以取消绑定设备
    fun notifyUnboundDevice() {
        // The device record is cleared before the scope is closed and the BtHelper callbacks are
        // removed.
        currentDevice = null
        aLifeScope.close()
        BtHelper.cleanCallback()
    }

    fun connect(m: String) {
        BtHelper.connect(m)
    }

    fun addCallback(callback: AizoDeviceConnectCallback) {
        BtHelper.addCallback(callback)
    }

    fun removeCallback(callback: AizoDeviceConnectCallback) {
        BtHelper.removeCallback(callback)
    }

    fun isConnect(): Boolean {
        return BtHelper.isConnect()
    }

    fun disconnect() {
        BtHelper.disconnect()
    }

    /**
     * 获取设备信息
     */
    fun getDeviceInfo() {
        aLifeScope.launch {
            deviceInfoTask()
        }
    }

    fun getDeviceSmartTouchMode(callback: DeviceSmartTouchModeCallback) {
        aLifeScope.launch {
            smartTouchModeTask(callback)
        }
    }

    fun setDeviceSmartTouchMode(info: DeviceSmartTouchMode, callback: BCallback) {
        aLifeScope.launch {
            setSmartTouchModeTask(info, callback)
        }
    }

    fun sendTouchVideoOpMode(videoOpMode: Int, callback: ICallback) {
        aLifeScope.launch {
            sendTouchVideoOpModeTask(callback, videoOpMode)
        }
    }

    fun getTouchVideoOpMode(callback: ICallback) {
        aLifeScope.launch {
            touchVideoOpModeTask(callback)
        }
    }

    //获取设备状态
    fun getTouchWorkState(callback: ICallback) {
        aLifeScope.launch {
            // The request runs inside Ktx.runIo, and await resumes this coroutine with the raw
            // reply or null.
            val original = Ktx.runIo {
                BtHelper.requestHex(
                    byteArrayOf(0x81.toByte(), 0x17),
                    byteArrayOf(0x81.toByte(), 0x27)
                )
            }.await()
            // The status byte sits at index 2, so a reply needs at least 3 bytes, and a null or
            // shorter reply reports -1.
            if (original == null || original.size < 3) {
                callback.result(-1) //发生错误
            } else {
                // The byte is signed, so a status of 0xFF arrives as -1 and cannot be told apart
                // from the error value.
                val bleCode = original[2]
                callback.result(bleCode.toInt())
            }
        }
    }

    fun setTouchWorkState(state: Int, callback: ICallback) {
        aLifeScope.launch {
            val original = Ktx.runIo {
                BtHelper.requestHex(
                    byteArrayOf(0x81.toByte(), 0x18.toByte(), state.toByte()),
                    byteArrayOf(0x81.toByte(), 0x28.toByte())
                )
            }.await()
            // This write reports 0 on failure, unlike the -1 that getTouchWorkState reports, so
            // callers must read the two results differently.
            if (original == null || original.size < 3) {
                callback.result(0) //发生错误
                return@launch
            } else {
                val bleCode = original[2]
                callback.result(bleCode.toInt())
            }
        }
    }

    fun getSosState(callback: ICallback) {
        aLifeScope.launch {
            val original = Ktx.runIo {
                BtHelper.requestHex(
                    byteArrayOf(0x81.toByte(), 0x31.toByte()),
                    byteArrayOf(0x82.toByte(), 0x41.toByte())
                )
            }.await()
            // A null reply or one shorter than 3 bytes reports -1 here, the same as the other read
            // methods.
            if (original == null || original.size < 3) {
                callback.result(-1) //发生错误
                return@launch
            } else {
                val bleCode = original[2]
                callback.result(bleCode.toInt())
            }
        }
    }

    fun setSosState(state: Int, callback: ICallback) {
        aLifeScope.launch {
            val original = Ktx.runIo {
                // Only the low 8 bits of state are sent, so 257 would go out as 1.
                BtHelper.requestHex(
                    byteArrayOf(0x81.toByte(), 0x32.toByte(), state.toByte()),
                    byteArrayOf(0x82.toByte(), 0x42.toByte())
                )
            }.await()
            if (original == null || original.size < 3) {
                callback.result(0) //发生错误
                return@launch
            } else {
                val bleCode = original[2]
                callback.result(bleCode.toInt())
            }
        }
    }

    /*
    删除已绑定的设备：取消配对，并断开当前连接
     */
    fun delDevice() {
        // Wrapping the unbonding step makes any exception be logged instead of thrown, so the
        // disconnect check below still runs.
        kotlin.runCatching {
            logIx("删除已绑定的设备")
            // If no device is found for the current mac, unbonding is skipped.
            macToDevice(getCurrentMac())?.also {
                it.removeBond2()
            }
        }.onFailure(::logIx)

        if (isConnect()) {
            logIx("断开当前蓝牙连接")
            disconnect() //如果存在连接，那就断开
        }
    }

    /**
     * 获取固件用户输入参数
     */
    fun getFirmwareParams(): FirmwareParams {
        // Each field the device has not reported becomes an empty string, so this returns a value
        // even when watchAbout is null.
        return FirmwareParams(
            watchAbout?.terminalPlatform ?: "",
            watchAbout?.customerCode ?: "",
            watchAbout?.hwModel ?: "",
            watchAbout?.sfVersion ?: "",
            watchAbout?.resVersion ?: "",
            watchAbout?.batteryModel ?: "",
            watchAbout?.serialNumber ?: "",
            watchAbout?.reserved ?: ""
        )
    }

    //获取多套振动模式
    fun getVibrationMode(mode: Int, callback: VibrationModeCallback) {
        aLifeScope.launch {
            // Mode numbers 0 to 254 are accepted, 0xFF is rejected, and the callback gets null
            // without any request being sent.
            if (mode < 0 || mode > 0xFE) {
                callback.result(null)
                return@launch
            }

            // A null reply is swapped for an empty array, so the single size check below covers
            // both the failed and the short case.
            val original = Ktx.runIo {
                BtHelper.requestHex(
                    byteArrayOf(0xEA.toByte(), 0x02, mode.toByte()),
                    byteArrayOf(0xEA.toByte(), 0x12)
                )
            }.await() ?: ByteArray(0)
            // Ten bytes is the two-byte header plus one full 8-byte mode record.
            if (original.size < 10) {
                callback.result(null)
                return@launch
            }
            // Splitting into lengths 2 and size-2 and taking the second piece keeps the payload
            // that follows the header.
            val hex2 = original.split(intArrayOf(2, original.size - 2))[1]
            val modeRespBeans = ArrayList<VibrationModeBean>()

            // Integer division drops any partial record, so a 20-byte reply gives 18 payload
            // bytes, which make 2 records with 2 bytes left over.
            val size = hex2.size / 8
            for (index in 0 until size) {
                val c = ByteArray(8)
                System.arraycopy(hex2, index * 8, c, 0, 8)
                // The lengths add up to 8, but only the first four single-byte pieces are read, as
                // mode number, times, interval and duration; the rest are ignored.
                val array = c.split(intArrayOf(1, 1, 1, 1, 2, 1, 1))
                // Each record starts from a default bean, so fields other than these four keep
                // their default values.
                val modeRespBean = VibrationModeBean().copy(
                    modeNo = toIntBig(array[0]),
                    times = toIntBig(array[1]),
                    interval = toIntBig(array[2]),
                    duration = toIntBig(array[3])
                )
                modeRespBeans.add(modeRespBean)
            }
            callback.result(modeRespBeans)
        }
    }

    //设置多套振动模式
    fun setVibrationMode(mode: VibrationModeBean, callback: ICallback) {
        aLifeScope.launch {
            val original = Ktx.runIo {
                // The frame carries times, then interval, then duration, each cut to its low 8
                // bits, followed by four 0xFF bytes; getVibrationMode reads them in that order.
                BtHelper.requestHex(
                    byteArrayOf(
                        0xEA.toByte(), 0x01, mode.modeNo.toByte(),
                        mode.times.toByte(),
                        mode.interval.toByte(),
                        mode.duration.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte(),
                        0xFF.toByte()
                    ),
                    byteArrayOf(0xEA.toByte(), 0x11)
                )
            }.await()
            // A reply that is null or shorter than 3 bytes reports 0, the same error value
            // setTouchWorkState uses.
            if (original == null || original.size < 3) {
                callback.result(0) //发生错误
            } else {
                val bleCode = original[2]
                callback.result(bleCode.toInt())
            }
        }
    }
}
