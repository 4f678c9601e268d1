package lib.linktop.carering.api

interface SettingsApi {
    /**
     * timestamp sync
     *
     * @param timestamp Unix timestamp in seconds
     * @param result result:
     * 0 : sync normally
     * -1:Time parse error
     * -2:hardware response timeout
     */
    fun timestampSync(timestamp: Long, result: ((Int) -> Unit)?)

    /**
     * Both intervals must be passed even when on is false; setWorkoutMode has the same shape.
     */
    fun setHealthMeasurement(on: Boolean, hrInterval: Int, btInterval: Int, result: ((Int) -> Unit)?)

    /**
     * Start and end times are split into hour, minute and second Ints, and nothing here checks
     * their ranges.
     */
    fun setBloodOxygenMeasurement(
        on: Boolean,
        startHH: Int,
        startMM: Int,
        startSS: Int,
        endHH: Int,
        endMM: Int,
        endSS: Int,
        interval: Int,
        result: ((Int) -> Unit)?
    )

    fun setTestMode(accOn: Boolean, result: ((Int) -> Unit)?)

    fun setWorkoutMode(on: Boolean, interval: Int, duration: Int, result: ((Int) -> Unit)?)

    /**
     * 设置血氧测量参数
     *
     * @param sampleRate 采样率
     * @param withSignal 是否携带信号
     * @param result 操作结果，取值0表示设置成功
     */
    fun setBloodOxygenParams(sampleRate: Int, withSignal: Boolean, result: ((Int) -> Unit)?)

    /**
     * The Pair mirrors setBloodOxygenParams: the sample rate comes first and the withSignal flag
     * second.
     */
    fun getBloodOxygenParams(result: ((Pair<Int, Boolean>) -> Unit)?)

    /**
     * 设置固件蓝牙名称
     */
    fun setBluetoothName(name: String, result: ((Int) -> Unit)?)

    /**
     * 设置充电类型
     */
    fun setChargingType(type: Int, result: ((Int) -> Unit)?)

    /**
     * 获取充电类型
     */
    fun getChargingType(result: ((Int) -> Unit)?)

    /**
     * 获取心率测量参数
     */
    fun getHeartRateMeasureParam(result: ((HRMeasureParam) -> Unit)?)

    /**
     * 设置心率测量参数
     */
    fun setHeartRateMeasureParam(param: HRMeasureParam, result: ((Int) -> Unit)?)
}
