/*
 * Persists SDK profile, app, activation and third-party auth data as properties delegated to
 * SerialLazyDelegate over the default MMKV instance, with the value shown in each constructor as
 * its default.
 */
package com.obdevex.ringsdk.base

import com.drake.serialize.serialize.SerialLazyDelegate
import com.obdevex.ringsdk.bean.ActivateInfoReq
import com.obdevex.ringsdk.bean.The3rdAuthInfo
import com.tencent.mmkv.MMKV

/**
 * Describe: SDK 本地保存的信息（用户资料、应用信息、激活状态），与 LocalSaveInfo 同样存在默认 MMKV 中
 */
object LocalSave {
    /**
     * Each delegate below reads this getter while LocalSave initializes, so MMKV must be
     * initialized before LocalSave is first touched. A null defaultMMKV throws here and fails that
     * initialization.
     */
    private val kv: MMKV
        get() = MMKV.defaultMMKV() ?: throw IllegalStateException("MMKV.defaultMMKV() == null, handle == 0 ")

    /**
     * Identity of the host app; empty strings until set.
     */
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

    /** 血糖服务的登录凭证与用户 ID（-1 表示还没有用户） */
    var gluToken: String? by SerialLazyDelegate(null, String::class.java, null, kv)
    var gluUserId: Long by SerialLazyDelegate(-1L, Long::class.java, null, kv)

    /** 第三方访问与认证信息，由 The3rdAuthUtil 从云端更新 */
    var gluAuthInfo: Array<The3rdAuthInfo> by SerialLazyDelegate(emptyArray(), Array<The3rdAuthInfo>::class.java, null, kv)
    var moodAuthInfo: Array<The3rdAuthInfo> by SerialLazyDelegate(emptyArray(), Array<The3rdAuthInfo>::class.java, null, kv)

    /** 已确认有血糖权限的设备 */
    var gluAuthorizedMacs: Array<String> by SerialLazyDelegate(emptyArray(), Array<String>::class.java, null, kv)
}
