/*
 * Listener for ring connection state; BtHelper posts these calls on the main thread.
 */
package com.obdevex.aizo.sdk.callback

/**
 * 设备连接状态回调
 */
interface AizoDeviceConnectCallback {
    fun connect()

    fun disconnect()

    fun connectError(throwable: Throwable, state: Int)
}
