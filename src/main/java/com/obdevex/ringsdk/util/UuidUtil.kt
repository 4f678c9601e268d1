/*
 * Produces identifiers in UUID form from string hash codes. getUniqueId returns the app ID kept in
 * LocalSave and only calls getUniquePsuedoID to create and store a new one when the saved value is
 * not 32 characters long. genUuidFromMac derives a separate ID from a MAC address string.
 */
package com.obdevex.ringsdk.util

import android.os.Build
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.ext.logBx
import java.util.Locale
import java.util.UUID

/**
 * Uuid 生成工具类
 */
object UuidUtil {

    /**
     * A generated ID is 32 hex characters once its dashes are removed, so a saved value of any
     * other length is replaced and persisted before it is returned.
     */
    fun getUniqueId(): String {
        //如果已经存在UUID，则不用再重新生成
        if (LocalSave.appUid.length != 32) {
            LocalSave.appUid = getUniquePsuedoID()
            logBx("AIZO RING: No saved AppUid, Generate new AppId=${LocalSave.appUid}")
            return LocalSave.appUid
        }
        logBx("AIZO RING: Saved AppUid=${LocalSave.appUid}")
        return LocalSave.appUid
    }

    /**
     * Return psuedo unique ID 跟平台、设备驱动等有关
     * @return ID
     */
    fun getUniquePsuedoID(): String {
        // Each Build field adds one digit, its length modulo 10, so the result is "35" followed by
        // 13 digits, and identical builds give identical strings.
        var m_szDevIDShort = "35" +
                Build.BOARD.length % 10 + Build.BRAND.length % 10 +
                Build.DEVICE.length % 10 +
                Build.DISPLAY.length % 10 + Build.HARDWARE.length % 10 +
                Build.HOST.length % 10 + Build.ID.length % 10 +
                Build.MANUFACTURER.length % 10 + Build.MODEL.length % 10 +
                Build.PRODUCT.length % 10 +
                Build.TAGS.length % 10 + Build.TYPE.length % 10 +
                Build.USER.length % 10 //13
        logBx(message = "Create AppId, AppName=${LocalSave.appName}")
        logBx(message = "Create AppId, m_szDevIDShort=$m_szDevIDShort")
        // The device string's hash fills the high 64 bits and the app name's hash the low 64 bits,
        // each sign-extended from Int, so the same device and app name always give the same ID.
        val serial = UUID(m_szDevIDShort.hashCode().toLong(),
                LocalSave.appName.hashCode().toLong()
        ).toString().replace("-", "")
        logBx(serial, "生成新AppId")
        return serial
    }

    /**
     * 通过mac 生成一个uuid
     */
    fun genUuidFromMac(mac: String): String {
        // Needs at least 12 characters once colons are removed, or substring throws; unlike
        // getUniquePsuedoID, the returned string keeps its dashes.
        val macUuid = mac.toUpperCase(Locale.ROOT).replace(":", "")
        val subMac1 = macUuid.substring(0, 6)
        val subMac2 = macUuid.substring(6, 12)
        return UUID(subMac1.hashCode().toLong(), subMac2.hashCode().toLong()).toString()
    }
}
