/*
 * Receives each QueryResultTransfer from SleepMonitor; a null transfer means the source delivered
 * no result.
 */
package com.mivarex.my_ring.sleep

interface SleepDataTransferAcceptor {
    fun onAcceptTransfer(transfer: QueryResultTransfer?)
}
