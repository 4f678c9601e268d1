package com.mivarex.gswellness.ring.push

import com.google.gson.JsonObject

/**
 * pushType defaults to 0, which isManualPush treats as not manual.
 */
data class PushMessage(
    val actionType: String,
    val layoutType: String,
    val deeplink: String,
    val contentData: JsonObject,
    val pushType: Int = 0
) {
    // A push type of 1 marks a manually sent push.
    fun isManualPush(): Boolean {
        return pushType == 1
    }
}
