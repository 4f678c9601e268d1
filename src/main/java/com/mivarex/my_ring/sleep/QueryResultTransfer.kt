/*
 * The result handed to SleepDataTransferAcceptor: time type, data type and a JSON payload.
 */
package com.mivarex.my_ring.sleep

class QueryResultTransfer(val timeType: Int, val dataType: Int, val resultJson: String) {
}
