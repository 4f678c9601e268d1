/*
 * Provides Bluetooth helpers that get the system adapter, scan its bonded-device set, and call
 * hidden BluetoothDevice and BluetoothGatt methods by reflection. Bond checks compare MAC
 * addresses case-insensitively against the bonded set. Connection state is read for each bonded
 * device by reflectively invoking isConnected, and macConnected and nameConnected build on
 * getConnectBeList. Extension functions on nullable devices delegate to the MAC-based versions.
 * The removal, cache and connection-update calls catch exceptions, so a failed lookup or invoke
 * yields false or no effect.
 */
package com.obdevex.ringsdk.be

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.content.Context
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.ext.logIx

/**
 * A null receiver passes a null address, which isBond reports as not bonded.
 */
fun BluetoothDevice?.isBond(): Boolean {
    return isBond(this?.address)
}

/**
 * 是否绑定
 */
fun isBond(mac: String?): Boolean {
    // A null or empty MAC returns false before the adapter is touched.
    if (mac.isNullOrEmpty()) return false
    var adapter: BluetoothAdapter? = null
    // From API 23 (M) the adapter comes from the BluetoothManager system service on
    // ServiceSdkCommandV2.context; older releases use the static default adapter.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        val bluetoothManager = ServiceSdkCommandV2.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        adapter = bluetoothManager.adapter
    } else {
        adapter = BluetoothAdapter.getDefaultAdapter()
    }
    val bondedDevices: Set<BluetoothDevice?> = adapter.bondedDevices
    var have = false
    // The address match ignores case, so "aa:bb:cc:dd:ee:ff" matches "AA:BB:CC:DD:EE:FF", and the
    // flag stays true once set.
    bondedDevices.forEach { bondDevice ->
        if (mac.equals(bondDevice?.address, true)) {
            have = true
            return@forEach
        }
    }
    return have
}


/**
 * 取消蓝牙绑定
 */
fun removeBond2(mac: String?): Boolean {
    // This uses the same guard and adapter lookup as isBond, then calls the hidden removeBond on
    // the bonded device whose address matches.
    if (mac.isNullOrEmpty()) return false
    var adapter: BluetoothAdapter? = null
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        val bluetoothManager = ServiceSdkCommandV2.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        adapter = bluetoothManager.adapter
    } else {
        adapter = BluetoothAdapter.getDefaultAdapter()
    }
    val bondedDevices: Set<BluetoothDevice?> = adapter.bondedDevices
    var remove = false
    bondedDevices.forEach { bondDevice ->
        if (mac.equals(bondDevice?.address, true)) {
            try {
                // removeBond is looked up by name on the runtime class; a missing method or a
                // failed invoke is printed and leaves the result false.
                val removeBondMethod = bondDevice?.javaClass?.getMethod("removeBond")
                removeBondMethod?.isAccessible = true
                val result = removeBondMethod?.invoke(bondDevice)
                // A null or non-Boolean return counts as failure.
                remove = (result as? Boolean) ?: false
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return@forEach
        }
    }
    return remove
}
/**
 * This delegates by address, so a null device returns false.
 */
fun BluetoothDevice?.removeBond2(): Boolean {
    return removeBond2(this?.address)
}


/**
 * 取消蓝牙绑定
 */
fun BluetoothDevice?.removeBond3() {
    try {
        // A null receiver returns before any reflection, and any exception is swallowed, so the
        // caller gets no result either way.
        val removeBondMethod = this?.javaClass?.getMethod("removeBond") ?: return
        removeBondMethod?.invoke(this)
    } catch (e: Exception) {
    }
}

fun BluetoothDevice?.disableBluetoothGetBondStateCache(){
    try {
        // The log line runs only if the hidden method was found and invoked without throwing.
        val disableBluetoothGetBondStateCacheMethod = this?.javaClass?.getMethod("disableBluetoothGetBondStateCache")
        disableBluetoothGetBondStateCacheMethod?.invoke(this)
        logIx("尝试清除缓存")
    } catch (e: Exception) {
    }
}


/**
 * 最小连接间隔(minConnectionInterval)
 * 最大连接间隔(maxConnectionInterval)
 * lantency:从机潜伏期(slaveLatency)
 * supervisionTimeout:手机超时时间 (监控超时时间)
 */
fun BluetoothGatt?.updateConnet(
        minConnectionInterval : Int,
        maxConnectionInterval : Int,
        slaveLatency : Int,
        supervisionTimeout : Int,
        minConnectionEventLen : Int,
        maxConnectionEventLen : Int
): Boolean{
    // Returns false for a null GATT, when requestLeConnectionUpdate cannot be found or invoked, or
    // when it reports false; the six ints are passed through in parameter order.
    var result = false
    if (this == null) return result
    try {
        // 隐藏方法带 6 个 int 参数
        val method = this.javaClass.getMethod(
                "requestLeConnectionUpdate",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType
        )

        // The cast expects the hidden method to return a boolean; a cast failure is caught and the
        // result stays false.
        result = method.invoke(
                this,
                minConnectionInterval,
                maxConnectionInterval,
                slaveLatency,
                supervisionTimeout,
                minConnectionEventLen,
                maxConnectionEventLen
        ) as Boolean

    } catch (e: Exception) {
        e.printStackTrace()
    }
    return result
}

/**
 * 获取已连接的设备
 */
fun getConnectBe(): BluetoothDevice? {
    // Returns the first bonded device whose hidden isConnected reports true, or null if none does;
    // reflection exceptions here are not caught and reach the caller.
    var adapter: BluetoothAdapter? = null
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        val bluetoothManager = ServiceSdkCommandV2.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        adapter = bluetoothManager.adapter

    } else {
        adapter = BluetoothAdapter.getDefaultAdapter()
    }
    val bondedDevices = adapter.bondedDevices
    bondedDevices?.forEach {
        val method =  it?.javaClass?.getMethod("isConnected")
        method?.isAccessible = true
        val invoke: Any? = method?.invoke(it)
        // The safe cast treats a null or non-Boolean result as not connected.
        if((invoke as? Boolean) == true){
            return it
        }
    }
    return null
}

/**
 * 获取已连接的设备
 */
fun getConnectBeList(): List<BluetoothDevice> {
    // This is the same scan as getConnectBe, but it collects every connected bonded device and
    // returns an empty list when none is connected.
    val list = ArrayList<BluetoothDevice>()
    var adapter: BluetoothAdapter? = null
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        val bluetoothManager = ServiceSdkCommandV2.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        adapter = bluetoothManager.adapter

    } else {
        adapter = BluetoothAdapter.getDefaultAdapter()
    }
    val bondedDevices: Set<BluetoothDevice?>? = adapter.bondedDevices
    bondedDevices?.forEach {
        val method =  it?.javaClass?.getMethod("isConnected")
        method?.isAccessible = true
        val invoke: Any? = method?.invoke(it)
        // Null entries in the bonded set are skipped.
        if((invoke as? Boolean) == true && it != null){
           list.add(it)
        }
    }
    return list
}


/**
 * 是否连接
 */
fun BluetoothDevice?.connected(): Boolean {
    // A null device yields a null address, which macConnected reports as false.
    return this?.address.macConnected()
}

/**
 * 是否连接
 */
fun String?.macConnected(): Boolean {
    // The connected list is rebuilt on every call, then addresses are compared case-insensitively.
    if (this.isNullOrEmpty()) return false
    val list = getConnectBeList()
    var have = false
    list.forEach { bondDevice ->
        if (this.equals(bondDevice?.address, true)) {
            have = true
            return@forEach
        }
    }
    return have
}

/**
 * 是否连接
 */
fun String?.nameConnected(): Boolean {
    // This matches the device name instead of the address, ignoring case; devices with a null name
    // never match.
    if (this.isNullOrEmpty()) return false
    val list = getConnectBeList()
    var have = false
    list.forEach { bondDevice ->
        if (this.equals(bondDevice?.name, true)) {
            have = true
            return@forEach
        }
    }
    return have
}

/**
 * Calls the hidden refresh on the GATT; returns false for a null GATT, a failed lookup or invoke,
 * or a false result.
 */
fun BluetoothGatt?.refreshDeviceCache(): Boolean {
    var result = false
    if (this == null) return result
    try {
        val method = this.javaClass.getMethod("refresh")
        result = method.invoke(this) as Boolean
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return result
}
