/*
 * Bundles a nested triple, including a per-day value list, with two integer type codes.
 */
package com.mivarex.my_ring.sleep

import java.util.Calendar

class TripleEx(
    val timeType: Int,
    val dataType: Int,
    val triple: Triple<Triple<Float, Float, Float>, Int, List<Pair<Calendar, Float?>>>
)
