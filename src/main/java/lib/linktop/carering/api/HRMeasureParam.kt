/*
 * Holds the heart-rate measurement settings that SettingsApi reads from and writes to the ring.
 */
package lib.linktop.carering.api

data class HRMeasureParam(
    /** 采样时长 */
    val duration: Int,
    /** 背离阈值 */
    val samplingThreshold: Int,
    /** 剔点的滤波范围1 */
    val samplingFluctuationRange1: Int,
    /** 剔点的滤波范围2 */
    val samplingFluctuationRange2: Int,
)
