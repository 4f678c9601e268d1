package lib.linktop.carering.api

interface HealthApi {

    /**
     * set blood oxygen measurement listener
     *
     * @param listener OnBloodOxygenMeasurementListener
     */
    fun setOnBloodOxygenMeasurementListener(listener: OnBloodOxygenMeasurementListener?)

    /**
     * The callback receives three Int values together as one Triple.
     */
    fun registerAccCb(result: ((t: Triple<Int, Int, Int>) -> Unit)?)

    /**
     * The callback gets the step total paired with a Boolean flag.
     */
    fun getTotalSteps(result: ((steps: Pair<Int, Boolean>) -> Unit)?)

    /**
     * set historical data listener
     *
     * @param listener OnHistoricalDataListener
     */
    fun setOnHistoricalDataListener(listener: OnHistoricalDataListener?)

    /**
     * sync historical data
     *
     * @param beginUUID Specified starting UUID. If null, no UUID will be included.
     * @param onlyCount If results should only contain count, set to true.
     */
    fun getHistoricalData(beginUUID: Int?, onlyCount: Boolean)

    /**
     * clear historical data
     *
     * @param result result: 0 : success, -2:hardware response timeout
     */
    fun clearHistoricalData(result: ((Int) -> Unit)?)

    /**
     * Get Skin Temperature
     *
     * @param result skin temperature data
     */
    fun getSkinTemperature(result: ((Double) -> Unit)?)

    /**
     * result is nullable, so callers may pass null and skip the Int outcome.
     */
    fun measureBloodOxygen(
        enable: Boolean,
        onlyHr: Boolean,
        result: ((Int) -> Unit)?,
    )

    /**
     * Synchronous check, unlike the other calls here, which answer through callbacks.
     */
    fun isBloodOxygenMeasuring(): Boolean
}
