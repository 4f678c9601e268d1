/*
 * Holds one sleep segment, with start and end times and a state code, and serializes it to a JSON
 * object string.
 */
package com.mivarex.my_ring.widget

import org.json.JSONObject

class SleepAnalysis(
    val startT: Float,//开始时间
    var endT: Float,//结束时间
    val state: Int    //睡眠状态
) {
    fun toJSON(): String {
        val jsonObject = JSONObject()
        jsonObject.put("startT", startT)
        jsonObject.put("endT", endT)
        jsonObject.put("state", state)
        return jsonObject.toString()
    }
}
