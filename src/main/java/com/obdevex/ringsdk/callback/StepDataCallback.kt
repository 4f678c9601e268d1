/*
 * Single-method listener receiving an integer step count, a float kcal value and an integer
 * distance.
 */
package com.obdevex.ringsdk.callback

interface StepDataCallback {


    fun onStepDataCallback(step: Int, kcal: Float, distance:Int)

}
