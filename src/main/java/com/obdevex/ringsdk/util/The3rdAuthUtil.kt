/*
 * Fetches third-party settings and device authorization from the OMS server through HttpUtil. It
 * caches the settings in LocalSave and keeps a local list of MACs authorized for glucose. Each
 * setting list is replaced only when the server returns it, so a missing list keeps the saved one.
 */
package com.obdevex.ringsdk.util

import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.getCurrentMac
import com.obdevex.ringsdk.bean.DeviceAuthResult
import com.obdevex.ringsdk.bean.FirmwareParams
import com.obdevex.ringsdk.bean.The3rdAuthInfo
import com.obdevex.ringsdk.ext.logEx

/**
 * 第三方（血糖、情绪）访问与认证：信息与设备授权都由 OMS 服务器给出；服务器不答时沿用已存的信息，
 * 设备授权视为没有。
 */
object The3rdAuthUtil {

    /** 云端返回的第三方信息 */
    class The3rdAuthResp(val glu: List<The3rdAuthInfo>? = null, val mood: List<The3rdAuthInfo>? = null)

    /**
     * Exceptions are logged and dropped, and a null response or null data changes nothing.
     */
    suspend fun updateThe3rdAuthInfo(scope: String, time: Long) {
        runCatching {
            HttpUtil.request<The3rdAuthResp>(Constant.omsUrl(), mutableMapOf("cmd" to "getthirdauthinfo",
                "scope" to scope, "time" to time, "devicemac" to getCurrentMac()))?.data
        }.onFailure { logEx("更新第三方认证信息失败 ${it.message}") }.getOrNull()?.let {
            // Each list is replaced as a whole, not merged with the saved one.
            it.glu?.let { list -> LocalSave.gluAuthInfo = list.toTypedArray() }
            it.mood?.let { list -> LocalSave.moodAuthInfo = list.toTypedArray() }
        }
    }

    /** 第 id 套血糖参数（从 1 起），没有时为默认参数 */
    fun getGluDataModel(id: Int): The3rdAuthInfo = LocalSave.gluAuthInfo.getOrNull(id - 1) ?: The3rdAuthInfo()

    /**
     * Membership uses exact string matching, so the MAC's letter case must match the stored entry.
     */
    fun checkGluAuthoriyState(mac: String): Boolean = mac in LocalSave.gluAuthorizedMacs

    fun addGluAuthorizedMac(mac: String) {
        // Checks first, so each MAC is stored only once.
        if (!checkGluAuthoriyState(mac)) LocalSave.gluAuthorizedMacs += mac
    }

    /** 向服务器查询设备的血糖授权；查询失败时 glu_state 为 0（未授权） */
    suspend fun checkDeviceAuthority(params: FirmwareParams): DeviceAuthResult =
        runCatching {
            // Null data also gives the unauthorized default, the same as an exception does.
            HttpUtil.request<DeviceAuthResult>(Constant.omsUrl(), mutableMapOf("cmd" to "checkdeviceauthority",
                "sysplatform" to params.platform, "modelname" to params.modelName, "version" to params.fwmVersion,
                "productsn" to params.productSn, "devicemac" to getCurrentMac()))?.data
        }.getOrNull() ?: DeviceAuthResult(getCurrentMac(), 0)
}
