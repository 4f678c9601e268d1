/*
 * Builds raw command byte arrays; getWatchInfo keeps only the low byte of type.
 */
package com.obdevex.aizo.commend

/**
 * 指令帧：两字节命令头，后跟参数
 */
object AizoComHelp {
    fun getCommod(b1: Byte, b2: Byte): ByteArray = byteArrayOf(b1, b2)

    /** 查询手表信息，type 为信息类别 */
    fun getWatchInfo(type: Int): ByteArray = byteArrayOf(0x10, 0x01, type.toByte())
}
