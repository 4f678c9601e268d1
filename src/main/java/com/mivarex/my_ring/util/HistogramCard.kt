/*
 * Serializes average, maximum and minimum values with a series of histograms into one JSON string.
 */
package com.mivarex.my_ring.util

import com.mivarex.my_ring.widget.Histogram
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * avg, max and min are mutable and start at 0.0, so they can be filled in after the card is
 * created.
 */
class HistogramCard(
        var avg: Number = 0.0,
        var max: Number = 0.0,
        var min: Number = 0.0,
        val histograms: Array<Histogram?>
){

    /**
     * Summary numbers are written as doubles; null slots in histograms are skipped, so the array
     * may be shorter than histograms.
     */
    @Throws(JSONException::class)
    fun toJSON() : String {
        val json = JSONObject()
        json.put("avg", avg.toDouble())
        json.put("max", max.toDouble())
        json.put("min", min.toDouble())

        val array = JSONArray()
        histograms.forEach { histogram ->
            histogram?.let { array.put(it.toJSON()) }
        }

        json.put("histograms", array)
        return json.toString()
    }
}
