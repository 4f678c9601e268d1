/*
 * Receives one sport record, or null when no record is given.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.SportRecord

interface SportRecordCallback {
    fun onSportRecord(record: SportRecord?)
}
