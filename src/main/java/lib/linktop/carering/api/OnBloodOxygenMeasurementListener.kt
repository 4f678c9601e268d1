/*
 * Callbacks for a blood oxygen measurement: its start, red and infrared raw samples, results and
 * end.
 */
package lib.linktop.carering.api

interface OnBloodOxygenMeasurementListener {
    /**
     * 测量开始
     */
    fun onMeasurementStart()

    fun onRedRawData(data: Int)

    fun onIrRawData(data: Int)

    fun onMeasurementResult(result: BoMeasureResult)

    /**
     * 测量结束
     */
    fun onMeasurementEnd()
}
