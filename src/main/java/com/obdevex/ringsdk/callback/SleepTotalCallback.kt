/*
 * Receives a total sleep value as an Int parameter named minutes.
 */
package com.obdevex.ringsdk.callback

interface SleepTotalCallback {
    fun sleepTotal(minutes: Int)
}
