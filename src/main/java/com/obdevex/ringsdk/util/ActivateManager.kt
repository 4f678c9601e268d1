/*
 * Reports a device feature activation to a remote server. uploadActivate fills the request from
 * the device details in WatchAboutBean, the current MAC and the stored app uid, and sets cmd to
 * the command passed in. It then turns the request into a parameter map by reflection and posts
 * it. On success it sets glu_activate_state and glu_activate_time in LocalSave; when an exception
 * is thrown, it only logs the message.
 */
package com.obdevex.ringsdk.util

import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.bean.ActivateInfoReq
import com.obdevex.ringsdk.bean.BaseResult
import com.obdevex.ringsdk.bean.WatchAboutBean
import com.obdevex.ringsdk.ext.logBx

object ActivateManager {

    /**
     * These are the command values for the cmder argument, one for each activation kind; the
     * chosen one is sent as the cmd field.
     */
    val ACTIVATE_TYPE_GLU_CMD = "uploadgluactivation"
    val ACTIVATE_TYPE_DEVICE_CMD = "uploaddeviceactivation"
    val ACTIVATE_TYPE_MOOD_CMD = "uploadmoodactivation"
    val ACTIVATE_TYPE_ECG_CMD = "uploadecgactivation"
    var TIMEOUT = 30 * 1000
    suspend fun uploadActivate(
        watchAboutBean: WatchAboutBean,
        info: ActivateInfoReq,
        cmder: String
    ) {
        info.apply {
            devicetype = Constant.DEVICE_TYPE_SMARTRING
            modelname = watchAboutBean.hwModel
            sysplatform = watchAboutBean.terminalPlatform
            version = watchAboutBean.sfVersion
            resversion = watchAboutBean.resVersion
            bak = watchAboutBean.reserved
            etuiversion = watchAboutBean.uiSystemVer
            cusbrandname = watchAboutBean.customerCode
            batterycode = watchAboutBean.batteryModel
            productsn = watchAboutBean.batteryModel
            devicecid = UuidUtil.genUuidFromMac(currentMac)
            appuid = LocalSave.appUid
            cmd = cmder
            devicemac = currentMac
        }
        val data =
            runCatching {
                val paramsMap = info.toMap().toMutableMap()
                val url = Constant.omsUrl("https://oms.example:8182/oms?type=app")
                // null when the request times out
                val baseResult: BaseResult<String>? = HttpUtil.postAwaitT1(
                    url,
                    paramsMap,
                )
                baseResult
            }
        data.onSuccess {
            logBx("$cmder => 上报服务器设备激活成功  $it")
            LocalSave.deviceActivate.glu_activate_state = "1"
            LocalSave.deviceActivate.glu_activate_time =
                TimeUtil.getTimeStr2(System.currentTimeMillis())
        }
        data.exceptionOrNull()?.let { logBx("$cmder => 上报服务器设备激活失败  ${it.message}") }

    }
}
