package lib.linktop.carering.api

/**
 * Keep records provisional until onHistoricalDataCompleted, because onHistoricalDataTimeout means
 * all synced data must be discarded.
 */
interface OnHistoricalDataListener {
    /**
     * Historical data
     *
     * @param index index
     * @param historicalData historicalData
     * @param data Raw data
     */
    fun onHistoricalData(
        index: Int,
        historicalData: HistoricalData,
        data: ByteArray,
    )

    /**
     * Historical data count
     *
     * @param totalNumber Total number of results
     * @param uuidMax Maximum UUID
     * @param uuidMin Minimum UUID
     */
    fun onNumberOfHistoricalData(
        totalNumber: Int,
        uuidMax: Int,
        uuidMin: Int,
    )

    /**
     * Historical data sync error
     */
    fun onSyncHistoricalDataError(code: Int)

    /**
     * Historical data sync completed
     */
    fun onHistoricalDataCompleted()

    /**
     * Historical data sync timeout, if timeout occurs, discard all synced data.
     */
    fun onHistoricalDataTimeout()
}
