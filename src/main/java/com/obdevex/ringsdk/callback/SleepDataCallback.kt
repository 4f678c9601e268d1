/*
 * Receives a list of sleep segments as SleepRecord entries.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.SleepRecord

interface SleepDataCallback {
    fun sleepData(sleepRecords: MutableList<SleepRecord>)
}
