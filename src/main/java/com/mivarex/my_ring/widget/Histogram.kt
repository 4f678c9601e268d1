/*
 * Holds one dated series of numeric rows with its max, min and average, and serializes them to a
 * JSON object string.
 */
package com.mivarex.my_ring.widget

import org.json.JSONArray
import org.json.JSONObject

class Histogram(
    val date: Long,
    val max: Number,
    val min: Number,
    val avg: Number,
    val list: List<Array<Number>>
) {
    fun toJSON(): String {
        val jsonObject = JSONObject()
        jsonObject.put("date", date)
        jsonObject.put("max", max)
        jsonObject.put("min", min)
        jsonObject.put("avg", avg)
        val array = JSONArray()
        list.forEach { array1 ->
            val jsonArray1 = JSONArray()
            array1.forEach {
                // Each value is truncated to Int, so 72.9 is written as 72 while the max, min and
                // average keep their original type.
                jsonArray1.put(it.toInt())
            }
            array.put(jsonArray1)
        }
        jsonObject.put("list", array)
        return jsonObject.toString()
    }
}
