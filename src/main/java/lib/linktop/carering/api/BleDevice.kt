package lib.linktop.carering.api

import android.bluetooth.BluetoothDevice

/**
 * 扫描到的产品
 *
 * @param device 蓝牙设备
 * @param color 产品颜色，参考常量 PRODUCT_COLOR_*
 * @param size 产品尺寸
 * @param batteryLevel 电池电量
 * @param batteryState 电池状态
 * @param chipMode 芯片模式，参考常量 CHIP_MODE_*
 * @param generation 产品代际
 * @param rssi RSSI信号强度
 */
data class BleDevice(
    val device: BluetoothDevice,
    val color: Int,
    val size: Int,
    val batteryState: Int? = null,
    val batteryLevel: Int? = null,
    val chipMode: Int = CHIP_MODE_14531_00,
    val generation: Int? = null,
    var rssi: Int
)
