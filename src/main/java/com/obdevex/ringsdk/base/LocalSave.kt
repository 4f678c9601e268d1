package com.obdevex.ringsdk.base

import com.drake.serialize.serialize.SerialLazyDelegate
import com.obdevex.ringsdk.bean.ActivateInfoReq
import com.tencent.mmkv.MMKV

/**
 * Describe: SDK 本地保存的信息（用户资料、应用信息、激活状态），与 LocalSaveInfo 同样存在默认 MMKV 中
 */
object LocalSave {
    private val kv: MMKV
        get() = MMKV.defaultMMKV() ?: throw IllegalStateException("MMKV.defaultMMKV() == null, handle == 0 ")

    var appUid: String by SerialLazyDelegate("", String::class.java, null, kv)
    var appName: String by SerialLazyDelegate("", String::class.java, null, kv)
    var appVersion: String by SerialLazyDelegate("", String::class.java, null, kv)
    var region: String by SerialLazyDelegate("", String::class.java, null, kv)

    /** 1 男 0 女 */
    var gender: Int by SerialLazyDelegate(1, Int::class.java, null, kv)

    /** 出生日期（毫秒） */
    var birth: Long by SerialLazyDelegate(0L, Long::class.java, null, kv)

    /** 厘米 */
    var height: Int by SerialLazyDelegate(170, Int::class.java, null, kv)

    /** 千克 */
    var weight: Float by SerialLazyDelegate(60f, Float::class.java, null, kv)

    var deviceActivate: ActivateInfoReq by SerialLazyDelegate(ActivateInfoReq(), ActivateInfoReq::class.java, null, kv)
}
