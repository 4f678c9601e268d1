/*
 * Defines the three blood-oxygen measurement states as int constants and an IntDef annotation that
 * limits annotated ints to those values.
 */
package lib.linktop.carering.api

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention

/** 未测量 **/
const val STATE_DEVICE_NOT_MEASURED = 0x00

/** 测量中 **/
const val STATE_DEVICE_MEASURING = 0x01

/** 测量数据有效 **/
const val STATE_MEASUREMENT_DATA_VALID = 0x02

/**
 * SOURCE retention keeps the check to lint at build time; nothing of it remains at runtime.
 */
@Retention(AnnotationRetention.SOURCE)
@IntDef(
    STATE_DEVICE_NOT_MEASURED,
    STATE_DEVICE_MEASURING,
    STATE_MEASUREMENT_DATA_VALID
)
annotation class BoResultState
