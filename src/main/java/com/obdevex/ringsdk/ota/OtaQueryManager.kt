/*
 * Asks the OTA server which firmware packages a device may install. queryOtaInfo builds a query
 * map from FirmwareParams and the current MAC, then sends it through HttpUtil to otaQueryUrl. It
 * copies the reply into a new DeviceOtaInfo. If the request fails, the failure is logged and the
 * caller still gets a DeviceOtaInfo instead of an exception.
 */
package com.obdevex.ringsdk.ota

import com.obdevex.ringsdk.be.getCurrentMac
import com.obdevex.ringsdk.bean.BaseResult
import com.obdevex.ringsdk.bean.DeviceOtaHttpResp
import com.obdevex.ringsdk.bean.DeviceOtaInfo
import com.obdevex.ringsdk.bean.FirmwareParams
import com.obdevex.ringsdk.bean.OtaPackage
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.util.HttpUtil

object OtaQueryManager {

    /** OTA 查询地址；设置 obdevex.ota.url 可指向别的服务器（如本机） */
    val otaQueryUrl: String
        get() = System.getProperty("obdevex.ota.url") ?: "https://ota.vendor.example:8182/ota?type=app"

    /** 查询设备是否可以升级、当前设备可以升级的包名列表 */
    suspend fun queryOtaInfo(deviceParams: FirmwareParams): DeviceOtaInfo {
        // The keys are the server's field names, and each value comes unchanged from deviceParams
        // except deviceid; the map is copied into a mutable map for the request.
        val paramsMap = mapOf<String, Any>(
            "cmd" to "getwatchupdateotapacks",        // cmd、查询OTA相关命令。
            "sysplatform" to deviceParams.platform,      //设备平台。
            "cusbrandname" to deviceParams.brandName,   // 手表品牌拼音。
            "modelname" to deviceParams.modelName,              // 设备型号。
            "version" to deviceParams.fwmVersion,            // 固件版本号。
            "resversion" to deviceParams.resVersion,              // 资源版本号。
            "productsn" to deviceParams.productSn,               // 产品型号。
            "batterycode" to deviceParams.batteryCode,  //电池类型附带信息。
            "bak" to deviceParams.reserved,
            "deviceid" to getCurrentMac()  //设备id。
        )

        // 查询出本次可以升级的包名列表
        val deviceOtaInfo = DeviceOtaInfo()
        // Any exception thrown while requesting or parsing is held in jResult rather than leaving
        // the function.
        val jResult = runCatching {
            val resp = HttpUtil.request<DeviceOtaHttpResp>(
                otaQueryUrl,
                paramsMap.toMutableMap()
            )
            resp
        }
        if (jResult.isSuccess) {
            val result = jResult.getOrNull()
            logBx("查询设备OTA信息成功  $result")
            result?.let {
                // The flag is set only from newotapacknum and not from the list size: a count of 2
                // gives 1, while 0 or missing data gives 0.
                deviceOtaInfo.upgradable = if ((it.data?.newotapacknum ?: 0) > 0) 1 else 0
                // A null package list adds nothing; each server entry becomes one OtaPackage, in
                // server order.
                it.data?.otapacks?.forEach { httpOtaPackage ->
                    val otaPackage = OtaPackage().apply {
                        packname = httpOtaPackage.packname
                        platform = httpOtaPackage.sysplatform
                        modelName = httpOtaPackage.modelname
                        version = httpOtaPackage.version
                        desc_cn = httpOtaPackage.desc_cn
                        desc_en = httpOtaPackage.desc_en
                        type = httpOtaPackage.type
                        updatemode = httpOtaPackage.updatemode
                        // The server's downloadurl field is stored as downurl.
                        downurl = httpOtaPackage.downloadurl
                        packsize = httpOtaPackage.packsize
                        publishtime = httpOtaPackage.publishtime
                    }
                    deviceOtaInfo.OtaPackageList.add(otaPackage)
                    logBx(this,"第1个OTA升级包信息=$otaPackage")
                }
            }
        }
        jResult.exceptionOrNull()?.let { 
            logBx("查询设备OTA信息失败  ${it.message}")
        }

        // On failure this is the fresh DeviceOtaInfo with its default values.
        return deviceOtaInfo
    }
}
