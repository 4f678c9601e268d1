/*
 * Builds four-byte measurement commands: the fixed header 0x31 0x51, the caller's type byte, then
 * 0x01 to start or 0x02 to stop.
 */
package com.obdevex.ringsdk.be

object BleRequestUtil {
    fun getMesurementStart(type: Byte, ): ByteArray {
        return getMesurement(type,0x01)
    }

    fun getMesurementStop(type: Byte): ByteArray {
        return getMesurement(type,0x02)
    }

    /**
     * 测量指令
     */
    fun getMesurement(type: Byte,state: Byte): ByteArray {
        val array = ByteArray(4)
        array[0] = 0x31
        array[1] = 0x51
        array[2] = type
        array[3] = state //状态   0x01 => 开始,02 => 结束
        return array
    }
}
