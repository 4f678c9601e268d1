/*
 * Defines result codes for a blood glucose measurement, with 0 for success and 1 to 9 for separate
 * failure kinds, and an exception for invalid parameters.
 */
package com.obdevex.ringsdk.bloodglu

/** 血糖测量的结果码 */
object BleErrorCode {
    const val SUCCESS = 0
    const val NO_AUTH = 1
    const val INTERNAL_DATA_ERROR = 2
    const val USER_INFO_ERROR = 3
    const val NO_FINGER = 4
    const val STOP_ERROR = 5
    const val INSUFFICIENT_DATA = 6
    const val NO_MEASUREMENT_ID = 7
    const val UNMATCHED_MEASUREMENT = 8
    const val REQUEST_TIMEOUT = 9
}

/** 参数不合法 */
class ParamErrorException(message: String) : Exception(message)
