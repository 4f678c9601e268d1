/*
 * Holds the summary numbers and trend points for one detail card and turns them into a JSON
 * string. Max and min are written as doubles. Each trend point becomes a two-element array, and
 * any extra object is nested as text.
 */
package com.mivarex.my_ring.util

import org.json.JSONArray
import org.json.JSONObject

data class DetailCard(
        val startTime: Float,
        val endTime: Float,
        val maxValue: Number,
        val minValue: Number,
        val avgValue: Double,
        val treadList: List<Pair<Float, Number>>,
        val extra: JSONObject? = null
){
    fun toJSON() : String {
        val json = JSONObject()
        json.put("startTime", startTime)
        json.put("endTime", endTime)
        json.put("maxValue", maxValue.toDouble())
        json.put("minValue", minValue.toDouble())
        json.put("avgValue", avgValue)
        val array = JSONArray()
        // Each pair becomes [first, second], so (1.5f, 60) is written as [1.5,60], in the list's
        // own order.
        for (item in treadList) {
            val arrayItem = JSONArray()
            arrayItem.put(item.first)
            arrayItem.put(item.second)
            array.put(arrayItem)
        }
        json.put("treadList", array)
        // The extra object is stored as its string text, not as a nested object, and the key is
        // left out when extra is null.
        extra?.let {
            json.put("extra", it.toString())
        }
        return json.toString()
    }
}
