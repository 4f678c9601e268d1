/*
 * A singleton facade that forwards glucose user setup, measurement start and stop, and device
 * permission checks to one shared helper. It also keeps the glucose user id and token in
 * LocalSave. getGluUserid reports -1 unless a positive id is stored, and setGluUserid stores one
 * only after a successful token refresh.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.callback.BloodGluMeasureCallback

/**
 * Describe: 血糖 manager
 */
object BloodGluManager {
    /**
     * Built on first use and reused by every call, so start and stop reach the same helper
     * instance.
     */
    private val bloodGluHelper: BloodGluHelper by lazy {
        BloodGluHelper()
    }

    /**
     * 创建血糖用户
     */
    fun createBloodGluUser(
        age: Int, gender: Int, height: Int,
        weight: Float, hasDiabetesFamilyHistory: Boolean, callback: BCallback
    ) {
        bloodGluHelper.createBloodGluUser(age, gender, height, weight, hasDiabetesFamilyHistory, callback)
    }

    /**
     * 修改血糖用户信息
     */
    fun updateBloodGluUser(
        age: Int, gender: Int, height: Int,
        weight: Float, hasDiabetesFamilyHistory: Boolean, callback: BCallback
    ) {
        bloodGluHelper.updateBloodGluUser(age, gender, height, weight, hasDiabetesFamilyHistory, callback)
    }

    /**
     * start 血糖测量
     */
    fun startMeasure(isFasting: Boolean, within2HrsMeal: Boolean, callback: BloodGluMeasureCallback) {
        bloodGluHelper.start(isFasting, within2HrsMeal, callback)
    }

    /**
     * stop 血糖测量
     */
    fun stopMeasure(callback: BCallback) {
        bloodGluHelper.stop(callback)
    }

    /**
     * 获取测量血糖权限
     */
    fun checkDeviceAuthority(mac: String, callback: BCallback) {
        bloodGluHelper.checkDeviceGluAuthority(mac, callback)
    }

    /**
     * 设置 GluUserid
     */
    suspend fun setGluUserid(userid: Long): Boolean {
        // A thrown exception and a null token both give false and leave the stored id and token
        // unchanged.
        try {
            val refreshToken = bloodGluHelper.refreshToken(userid)
            if (refreshToken != null) {
                // The id and the token are written together, and only on success.
                LocalSave.gluUserId = userid
                LocalSave.gluToken = refreshToken
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * 获取 GluUserid
     */
    fun getGluUserid(): Long {
        val gluUserId = LocalSave.gluUserId
        // A stored value that is null, zero or negative, including the -1 written by
        // removeGluUserid, all map to -1.
        if (gluUserId != null && gluUserId > 0) {
            return gluUserId
        }
        return -1L
    }

    /**
     * 移除 GluUserid
     */
    fun removeGluUserid(): Boolean {
        try {
            LocalSave.gluUserId = -1L
            LocalSave.gluToken = null
            return true
        } catch (e: Exception) {
        }
        return false
    }


}
