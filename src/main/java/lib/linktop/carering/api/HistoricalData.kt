package lib.linktop.carering.api

/**
 * charging, worn and motion are Ints rather than Booleans; rawHrData and rr may be null.
 */
data class HistoricalData(
    /** timestamp */
    val ts: Long,
    /** uuid */
    val uuid: Int,
    /** is charging */
    val charging: Int,
    /** is worn */
    val worn: Int,
    /** motion state */
    val motion: Int,
    /** heart rate */
    val heartRate: Int,
    /** raw HR data */
    val rawHrData: String?,
    /** hrv */
    val hrv: Int,
    /** blood oxygen */
    val spo2: Int,
    /** 呼吸率 */
    val rr: Int?,
    /** skin temperature */
    val skinTemperature: Double,
    /** 步数 */
    val totalSteps: Int,
    /** 修正步数数值版本 */
    val fixedStepVer: Int,
    /** 运动模式 */
    val workout: Int,
)
