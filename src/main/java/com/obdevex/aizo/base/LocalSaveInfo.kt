/*
 * Keeps app identity and locale settings as properties stored in the default MMKV key-value store
 * through SerialLazyDelegate, so reads and writes go through that store.
 */
package com.obdevex.aizo.base

import com.drake.serialize.serialize.SerialLazyDelegate
import com.tencent.mmkv.MMKV

/**
 * Describe: 本地保存信息
 */
object LocalSaveInfo {

    /**
     * Every delegate is built when the object is first accessed, so a null from MMKV.defaultMMKV()
     * throws IllegalStateException there and makes every property on this object unusable.
     */
    var appName: String by SerialLazyDelegate("AIZO_SDK_DEMO_APP", String::class.java, null,
        MMKV.defaultMMKV() ?: throw IllegalStateException("MMKV.defaultMMKV() == null, handle == 0 "))
    var appPackageName: String by SerialLazyDelegate("", String::class.java, null,
        MMKV.defaultMMKV() ?: throw IllegalStateException("MMKV.defaultMMKV() == null, handle == 0 "))
    var country by SerialLazyDelegate("", String::class.java, null,
        MMKV.defaultMMKV() ?: throw IllegalStateException("MMKV.defaultMMKV() == null, handle == 0 "))
    var language by SerialLazyDelegate("", String::class.java, null,
        MMKV.defaultMMKV() ?: throw IllegalStateException("MMKV.defaultMMKV() == null, handle == 0 "))
    var appId by SerialLazyDelegate("", String::class.java, null,
        MMKV.defaultMMKV() ?: throw IllegalStateException("MMKV.defaultMMKV() == null, handle == 0 "))

}
