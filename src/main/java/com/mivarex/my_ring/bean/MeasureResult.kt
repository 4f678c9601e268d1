/*
 * Holds one measurement result; avgSpo2 stays null unless a value is supplied.
 */
package com.mivarex.my_ring.bean

data class MeasureResult(val type:Int = 0,val lowestHr:Int = 0,val ftc:Double = 0.0,val avgSpo2:Int? = null) {
}
