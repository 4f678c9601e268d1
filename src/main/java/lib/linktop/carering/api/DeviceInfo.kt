package lib.linktop.carering.api

/**
 * 产品设备信息
 *
 * @param productColor 产品颜色，参考常量 PRODUCT_COLOR_*
 * @param productSize 产品尺寸
 * @param bluetoothAddress 产品蓝牙mac地址
 * @param firmwareVersion 固件版本
 * @param chipMode 芯片模式，参考常量 CHIP_MODE_*
 * @param generation 产品代际
 * @param supportWorkoutMode 是否支持运动测量功能
 */
data class DeviceInfo(
    val productColor: Int,
    val productSize: Int,
    val bluetoothAddress: String,
    val firmwareVersion: String,
    val chipMode: Int,
    val generation: Int? = null,
    val supportWorkoutMode: Boolean = false
)
