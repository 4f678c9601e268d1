package lib.linktop.carering.api

/**
 * 血氧测量结果
 *
 * @param state 测量状态，参考 BoResultState
 * @param spo2 血氧值
 * @param heartRate 心率值
 * @param hrv 心率变异值
 * @param motion 体动
 * @param error 错误码
 * @param rr 呼吸率
 * @param rValue R值
 */
data class BoMeasureResult(
    val state: Int,
    val spo2: Int,
    val heartRate: Int,
    val hrv: Int,
    val motion: Int,
    val error: Int,
    val rr: Int,
    val rValue:Double=0.0,
)
