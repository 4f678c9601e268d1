/*
 * Pairs a risk assessment with the measurement it describes, as nested immutable data classes that
 * give value equality and copy but add no logic.
 */
package com.obdevex.ringsdk.bean

data class RiskLevel(
    val risk_data: RiskData,
    val measurement_data: MeasurementData
) {
    
    /**
     * The measurement_id here and the one in MeasurementData are separate fields, and nothing ties
     * them to the same value.
     */
    data class RiskData(
        val start_time: String,
        val insights: String,
        val current_level: Int,
        val end_time: String,
        val locale_tips: LocaleTips,
        val risk_code: String,
        val measurement_id: String,
        val tips: List<String>,
        val locale_insights: LocaleInsights
    ) {
        /**
         * Each language list may be null, so callers must handle a missing language.
         */
        data class LocaleTips(
            val en: List<LocaleTipsItem>?,
            val id: List<LocaleTipsItem>?,
            val zh: List<LocaleTipsItem>?
        )
        
        /**
         * Non-null, and has no id entry, unlike LocaleTips.
         */
        data class LocaleInsights(
            val en: String,
            val zh: String
        )
        
        data class LocaleTipsItem(
            val id: Int,
            val caption: String
        )
    }
    
    data class MeasurementData(
        val completed_progress: Boolean,
        val start_time: String,
        val user_id: Int,
        val lower_bound: Float,
        val within_2hrs_meal: Boolean,
        val end_time: String,
        val fasting: Boolean,
        val upper_bound: Float,
        val measurement_id: String,
        val model_no: String
    )
    
}
