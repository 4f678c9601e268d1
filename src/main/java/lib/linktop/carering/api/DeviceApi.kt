package lib.linktop.carering.api

interface DeviceApi {
    fun writeProductModel(model: String, result: (Int) -> Unit)
    fun getDeviceInfo(result: (DeviceInfo?) -> Unit)
    /**
     * color and size may be null, but btAddress and sn are required.
     */
    fun writeInfo(color: Int?, size: Int?, btAddress: String, sn: String, result: (Int) -> Unit)

    /** 获取绑定状态 **/
    fun getBindState(result: (Boolean?) -> Unit)

    /** 绑定 **/
    fun bind(result: (Int) -> Unit)

    /** 解绑 **/
    fun unbind(result: (Int) -> Unit)

    /** 获取电池信息 **/
    fun getBatteryInfo(result: (BatteryInfo?) -> Unit)
    /**
     * Unlike reset, these take no result callback, so callers get no outcome.
     */
    fun reboot()
    fun shutdown()
    fun airplane()
    fun reset(result: (Int) -> Unit)
    fun getSN(result: (String?) -> Unit)
    fun debugAccSensor(enable: Boolean, result: (Triple<Int, Int, Int>?) -> Unit)
    fun readAddr(addr: Int, offset: Int, size: Int, result: (ByteArray?) -> Unit)
}
