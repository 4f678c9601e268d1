/*
 * Helpers for Bluetooth bonding, hex dumps of byte arrays and a per-install ID kept in
 * AppPreferences. The bond functions choose their API path by Android SDK level and return false
 * for a null device.
 */
package com.mivarex.gswellness.hardware.composer.huadu.utils

import android.bluetooth.BluetoothDevice
import android.os.Build
import android.util.Log
import java.util.Locale
import java.util.UUID
import net.grandcentrix.tray.AppPreferences

/**
 * 公共逻辑部分
 */
object HDSysUtils {

    /**
     * 绑定API
     */
    fun boundDeviceAPI(bluetoothDevice: BluetoothDevice?): Boolean {
        if (bluetoothDevice == null) {
            return false
        }
        var returnValue = false

        // On SDK 20 to 22 this calls the hidden createBond(int) overload by reflection with 1, and
        // falls back to public createBond() if that throws.
        if (Build.VERSION.SDK_INT < 23 && Build.VERSION.SDK_INT > 19) {
            try {
                returnValue = bluetoothDevice.javaClass.getMethod("createBond", Int::class.javaPrimitiveType).invoke(bluetoothDevice, 1) as Boolean
            } catch (e: Exception) {
                Log.e("createBond failed", e.message ?: e.toString())
                returnValue = bluetoothDevice.createBond()
            }
        } else {
            returnValue = bluetoothDevice.createBond()
        }
        return returnValue
    }

    /**
     * 移除绑定
     */
    fun removeBoundDevice(bluetoothDevice: BluetoothDevice?): Boolean {
        if (bluetoothDevice == null) {
            return false
        }
        var returnValue = false
        Log.e("removeBoundDevice", "removeBoundDeviceremoveBoundDevice")
        // Below SDK 23, or if reflection throws, the result stays false.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                returnValue = bluetoothDevice::class.java.getMethod("removeBond").invoke(bluetoothDevice) as Boolean
            } catch (e: Exception) {
                Log.e("createBond failed", e.message ?: e.toString())
            }
        }

        return returnValue
    }

    /**
     * 打印十六进制数组
     */
    fun printHexString(b: ByteArray?): String {
        var res = ""
        if (b == null) {
            return res
        }

        for (aB in b) {
            // Masking with 0xFF keeps negative bytes unsigned, so -1 gives "FF" and [0x0A, -1]
            // gives "0A FF ", with a trailing space.
            var hex = Integer.toHexString((aB.toInt() and 0xFF))
            if (hex.length == 1) {
                hex = "0$hex"
            }
            res += hex.uppercase(Locale.getDefault()) + " "
        }

        return res
    }


    /**
     * 获取App唯一标识
     */
    fun getPhoneUniqueId(sf: AppPreferences?): String {
        var mUniqueID: String = sf?.getString("APP_UNIQUEID", "") ?: ""
        // With a null sf nothing is stored, so each call returns a new UUID.
        if (mUniqueID.isEmpty()) {
            mUniqueID = UUID.randomUUID().toString()
            sf?.put("APP_UNIQUEID", mUniqueID)
        }
        return mUniqueID
    }


}
