/*
 * Holds one sleep period with its span, duration, efficiency, state array and analysis segments.
 * toJSON writes the scalar fields, fills one JSONArray per list with each element's toJSON result
 * in list order, and returns the whole object as a string.
 */
package com.mivarex.my_ring.util

import com.mivarex.my_ring.widget.SleepAnalysis
import com.mivarex.my_ring.widget.SleepState

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class SleepDetailCard(
    val start: Float,
    val end: Float,
    val duration: Long,
    val efficiency: Double,
    val sleepStates: Array<SleepState>,
    val segmentList: ArrayList<SleepAnalysis>
) {
    fun toJSON(): String {
        val json = JSONObject()
        json.put("start", start)
        json.put("end", end)
        json.put("duration", duration)
        json.put("efficiency", efficiency)
        val jsonArray0 = JSONArray()
        sleepStates.forEach {
            jsonArray0.put(it.toJSON())
        }
        json.put("sleepStates", jsonArray0)
        val jsonArray1 = JSONArray()
        segmentList.forEach {
            jsonArray1.put(it.toJSON())
        }
        json.put("segmentList", jsonArray1)
        return json.toString()
    }
}
