/*
 * Carries a time type, a data type and an already-serialized JSON result.
 */
package com.mivarex.my_ring.sleep

class HistoricalRecordEx(val timeType: Int, val dataType: Int, val resultJson: String) {
}
