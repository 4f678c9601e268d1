package lib.linktop.carering.api

/**
 * 电池信息
 *
 * @param voltage 电池电压
 * @param level 电池电量
 * @param state 充电状态，参考常量 BATTERY_STATE_*
 */
data class BatteryInfo(
    val voltage: Int?,
    val level: Int,
    val state: Int
)
