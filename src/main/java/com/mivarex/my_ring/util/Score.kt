/*
 * Holds a ratio and its point score, and serializes both as a two-key JSON string.
 */
package com.mivarex.my_ring.util

import org.json.JSONObject

data class Score(val percent: Double, val score: Double) {
    fun toJSON(): String {
        val json = JSONObject()
        json.put("percent", percent)
        json.put("score", score)
        return json.toString()
    }
}
