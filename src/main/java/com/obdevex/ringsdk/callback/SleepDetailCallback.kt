/*
 * Receives detailed sleep segments as a mutable list of SleepRecord.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.SleepRecord

interface SleepDetailCallback {
    fun sleepDetail(sleepRecords: MutableList<SleepRecord>)
}
