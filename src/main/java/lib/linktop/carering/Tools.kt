package lib.linktop.carering

import android.bluetooth.BluetoothGatt

object Tools {
    /** Clears the GATT cache of the connection through the framework's hidden refresh(). */
    fun refresh(tag: String, gatt: BluetoothGatt): Boolean = try {
        gatt.javaClass.getMethod("refresh").invoke(gatt) as Boolean
    } catch (e: Exception) {
        loge(tag, "refresh failed", e)
        false
    }

    /** One accelerometer axis: a signed 16-bit sample, low byte first. */
    fun parseAccData(low: Byte, high: Byte): Int = spellSigned(low, high)
}
