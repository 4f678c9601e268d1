/*
 * Holds a sleep state's duration and percentage, and serializes both to a JSON object string.
 */
package com.mivarex.my_ring.widget

import org.json.JSONObject

class SleepState(var duration: Long, var percent: Float){
    fun toJSON(): String {
        val jsonObject = JSONObject()
        jsonObject.put("duration", duration)
        jsonObject.put("percent", percent)
        return jsonObject.toString()
    }
}
