/*
 * Wraps one measurement ID string; as a data class, it compares by that value.
 */
package com.obdevex.ringsdk.bean

data class AnalysisMeasurementId(val measurement_id: String)
