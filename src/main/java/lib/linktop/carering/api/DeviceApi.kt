/*
 * Declares device commands for a connected ring. Most report their outcome through an optional
 * callback rather than a return value, while reboot, shutdown and airplane take no callback.
 */
package lib.linktop.carering.api

interface DeviceApi {
    fun writeProductModel(model: String, result: ((code: Int?) -> Unit)?)
    fun getDeviceInfo(result: ((deviceInfo: DeviceInfo) -> Unit)?)
    /**
     * Every argument, the callback included, is nullable.
     */
    fun writeInfo(color: Int?, size: Int?, btAddress: String?, sn: String?, result: ((code: Int?) -> Unit)?)

    /** 获取绑定状态 **/
    fun getBindState(result: ((isBind: Boolean) -> Unit)?)

    /** 绑定 **/
    fun bind(result: ((code: Int?) -> Unit)?)

    /** 解绑 **/
    fun unbind(result: ((code: Int?) -> Unit)?)

    /** 获取电池信息 **/
    fun getBatteryInfo(result: ((info: BatteryInfo) -> Unit)?)
    fun reboot()
    fun shutdown()
    fun airplane()
    fun reset(result: ((code: Int?) -> Unit)?)
    fun getSN(result: ((data: String) -> Unit)?)
    /**
     * The enable flag is passed along with an optional callback that receives three ints as a
     * Triple.
     */
    fun debugAccSensor(enable: Boolean, result: ((acc: Triple<Int, Int, Int>) -> Unit)?)
    /**
     * The read bytes arrive as a ByteArray through the optional callback.
     */
    fun readAddr(addr: Int, offset: Int, size: Int, result: ((data: ByteArray) -> Unit)?)
}
