/*
 * Carries a measurement id, a message text and a success flag together.
 */
package com.obdevex.ringsdk.bean

data class UploadPPG(val measurement_id: String, val message: String, val success: Boolean)
