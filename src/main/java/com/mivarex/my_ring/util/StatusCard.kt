/*
 * Pairs a goal and an actual value, each with an optional percent, with a Score. The Score goes in
 * as its JSON string rather than a nested object, and a null percent leaves its key out.
 */
package com.mivarex.my_ring.util

import org.json.JSONObject

@Suppress("SpellCheckingInspection")
class StatusCard(
    val goal: Long,
    val goalPercent: Float?,
    val actual: Long,
    val actualPercent: Float?,
    val score: Score
) {
    fun toJSON(): String {
        val json = JSONObject()
        json.put("goal", goal)
        json.put("goalPercent", goalPercent)
        json.put("actual", actual)
        json.put("actualPercent", actualPercent)
        json.put("score", score.toJSON())
        return json.toString()
    }
}
