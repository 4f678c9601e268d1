package com.mivarex.gswellness.hardware.composer.base

import android.content.Context
import com.mivarex.gswellness.hardware.composer.constants.TouchVideoOpMode
import com.mivarex.gswellness.hardware.composer.model.DailySportData
import com.mivarex.gswellness.hardware.composer.model.DeviceFeatures
import com.mivarex.gswellness.hardware.composer.model.DeviceInfo
import com.mivarex.gswellness.hardware.composer.model.DeviceState
import com.mivarex.gswellness.hardware.composer.model.DeviceTouchState
import com.mivarex.gswellness.hardware.composer.model.ExerciseGoal
import com.mivarex.gswellness.hardware.composer.model.OtaUpgradeInfo
import com.mivarex.gswellness.hardware.composer.model.SportRequest
import com.mivarex.gswellness.hardware.composer.model.UserData

/**
 * 硬件SDK接口定义
 */
interface IHwSDK {
    /**
     * 初始化SDK
     * @return 初始化结果状态码
     */
    suspend fun initSDK(context: Context): Int

    /**
     * 移除绑定设备
     */
    fun removeBoundDevice(address: String)

    /**
     * 绑定设备
     */
    suspend fun boundDevice(address: String) : Boolean

    /**
     * 检查设备是否配对
     */
    suspend fun checkDevicePaired(macAddress: String) : Boolean

    /**
     * 配对设备
     */
    suspend fun pairingDevice(macAddress: String) : Boolean

    /**
     * 连接设备
     */
    suspend fun connect(deviceName: String, macAddress: String) : Boolean

    /**
     * 断开连接
     */
    suspend fun disconnect(deviceName: String, macAddress: String) : Boolean

    /**
     * 开始扫描
     */
    suspend fun startScan(scanMode: Int) : Boolean

    /**
     * 停止扫描
     */
    suspend fun stopScan()

    /**
     * 同步设备信息
     */
    suspend fun syncDeviceInfo(): DeviceInfo?

    /**
     * 同步设备状态
     */
    suspend fun syncDeviceState(): DeviceState?

    /**
     * 设为用户数据
     */
    suspend fun setUserProfile(user: UserData) : Boolean

    /**
     * 同步运动记录
     */
    suspend fun syncSportRecord(lastSyncTime: Long): DailySportData?

    /**
     * 同步血氧记录
     */
    suspend fun syncSpo2Record(lastSyncTime: Long)

    /**
     * 同步心率记录
     */
    suspend fun syncHrRecord(lastSyncTime: Long)

    /**
     * 同步HRV记录
     */
    suspend fun syncHrvRecord(lastSyncTime: Long)

    /**
     * 同步睡眠记录
     */
    suspend fun syncSleepRecord(lastSyncTime: Long)

    /**
     * 同步温度记录
     */
    suspend fun syncTempRecord(lastSyncTime: Long)

    /**
     * 同步小睡记录
     */
    suspend fun syncNapRecord(lastSyncTime: Long)

    /**
     * 开启训练
     */
    suspend fun startTraining(type: Int) : Boolean

    /**
     * 停止训练
     */
    suspend fun stopTraining(type: Int) : Boolean

    /**
     * 运动开始
     */
    suspend fun sportStart(request: SportRequest) : Boolean

    /**
     * 运动暂停
     */
    suspend fun sportPause() : Boolean

    /**
     * 运动结束
     */
    suspend fun sportStop() : Boolean

    /**
     * 运动恢复
     */
    suspend fun sportResume() : Boolean

    /**
     * 检查运动状态
     */
    suspend fun checkSportStatus() : Boolean

    /**
     * 重置运动状态
     */
    suspend fun resetSportStatus() : Boolean

    /**
     * 设置心率监测时间
     */
    suspend fun setHrMonitorTime(seconds: Int) : Boolean

    /**
     * OTA 检查
     */
    suspend fun otaCheck() : Boolean

    /**
     * OTA 升级
     */
    suspend fun otaUpgrade(info: OtaUpgradeInfo) : Boolean

    /**
     * 睡眠评分
     */
    suspend fun sleepScore(lastSyncTime: Long): Int

    /**
     * 综合健康评分
     */
    suspend fun holisticScore(lastSyncTime: Long): Int

    /**
     * 呼吸率
     */
    suspend fun syncBreathRate(lastSyncTime: Long): Double

    /**
     * 更新触摸工作状态
     */
    suspend fun updateTouchWorkingState(touchWorkingState: Int): Boolean

    /**
     * 查询触摸工作状态
     */
    suspend fun fetchTouchWorkingState(): Int?

    /**
     * 获取设备支持的功能
     */
    suspend fun supportedFeatures(): DeviceFeatures?

    /**
     * 发送指令
     */
    suspend fun execCmd(bytes: String) : Boolean

    /**
     * 重置设备
     */
    suspend fun factoryReset() : Boolean

    /**
     * 重启
     */
    suspend fun reboot() : Boolean

    /**
     * 获取触摸开关状态
     */
    suspend fun getTouchState(): DeviceTouchState?

    /**
     * 设置触摸开关状态
     */
    suspend fun setTouchState(state: DeviceTouchState) : Boolean

    /**
     * 设置触摸隔空录像操作模式
     */
    suspend fun setTouchVideoOpMode(mode: TouchVideoOpMode) : Boolean

    /**
     * 获取触摸隔空录像操作模式
     */
    suspend fun getTouchVideoOpMode(): TouchVideoOpMode?

    /**
     * 清除用户数据
     */
    suspend fun clearUserProfile()

    /**
     * 设置运动目标
     */
    suspend fun setExerciseGoal(goal: ExerciseGoal)
}
