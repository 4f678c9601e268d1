/*
 * Callback receiving either a historical record or a TripleEx, each possibly null.
 */
package com.mivarex.my_ring.sleep

interface TripleExAcceptor {

    fun onAcceptHistoricalRecordEx(recordEx: HistoricalRecordEx?)

    fun onAcceptTripleEx(tripleEx: TripleEx?)
}
