/*
 * Plays the ring side for the BLE service tests. It provides the ring's GATT layout, a reflective
 * path that brings the service's link up without its gates, advert bytes for scans, and firmware
 * files for the local cloud server. Private methods and fields of BluetoothLeService are reached
 * by name, so renaming one breaks these tests only at run time.
 */
package com.meltelio.sdk.ble.keepfit.service

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import ble.BleFlags
import keepfit.cloud.KeepfitCloud
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The keepfit ring as the tests play it, and the firmware that the cloud stand-in serves for it. */
object KeepfitRing {

    /** The ring's GATT service: the notify (read) characteristic with its config descriptor, and the write one. */
    fun gattService() = BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        // Notify and read, with a client config descriptor that enabling notify writes into.
        addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(BleFlags.READ_UUID),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(UUID.fromString(BleFlags.CLIENT_CONFIG_DESCRIPTOR_UUID), BluetoothGattDescriptor.PERMISSION_WRITE))
        })
        addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(BleFlags.WRITE_UUID),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
    }

    /** Past the gates: the service's own connect code, up to the link being ready for commands. */
    fun linkUp(service: BluetoothLeService, mac: String, ringService: BluetoothGattService) {
        // Opens the service's gatt. Discovery is skipped and the found service is handed straight
        // to handleGattServices, which must return true.
        invoke(service, "connectAuto", "R1", mac)
        shadowOf(gatt(service)).addDiscoverableService(ringService)
        shadowOf(gatt(service)).allowCharacteristicNotification(ringService.getCharacteristic(UUID.fromString(BleFlags.READ_UUID)))
        assertTrue(invoke(service, "handleGattServices", listOf(ringService)) as Boolean)
        // Set by hand, because no discovery callback runs here.
        field("bInitGattServices").set(service, true)
        invoke(service, "initCharacteristics")
        // Reports state 2, the same state the connect test sees between 1 and 0.
        invoke(service, "notifyConnectState", 2, false)
    }

    fun field(name: String): java.lang.reflect.Field =
        BluetoothLeService::class.java.getDeclaredField(name).apply { isAccessible = true }

    fun invoke(service: BluetoothLeService, name: String, vararg args: Any?): Any? {
        // Takes the first declared method with that name and argument count. Two overloads of the
        // same arity would be picked in declaredMethods order.
        val method = BluetoothLeService::class.java.declaredMethods.first { it.name == name && it.parameterCount == args.size }
        method.isAccessible = true
        return method.invoke(service, *args)
    }

    fun gatt(service: BluetoothLeService) = field("bluetoothGatt").get(service) as BluetoothGatt

    /**
     * Builds flags (02 01 06), a 16-bit UUID list (03 03 F5 FE) and a complete name (type 09) of
     * length name.length + 1: "R1" gives 03 09 52 31. The manufacturer hex is appended unchanged,
     * so it must carry its own length and type.
     */
    fun advert(name: String, manufacturer: String) =
        ("02 01 06 03 03 F5 FE " + "%02X 09 ".format(name.length + 1) + name.toByteArray().joinToString(" ") { "%02X".format(it) } +
            " " + manufacturer).trim().split(" ").map { it.toInt(16).toByte() }.toByteArray()

    /** The cloud stand-in serves a 600-byte image, newer (101) than the ring's 100, for the product. */
    fun serveFirmwareFor(cloud: File, product: String): ByteArray {
        // Bytes 0 to 255 repeating, since it.toByte() wraps at 256.
        val firmware = ByteArray(600) { it.toByte() }
        // Lower-case MD5 hex, written into update.json so the downloaded file can be checked
        // against it.
        val md5 = MessageDigest.getInstance("MD5").digest(firmware).joinToString("") { "%02x".format(it) }
        File(cloud, "fw/P1.bin").apply { parentFile!!.mkdirs() }.writeBytes(firmware)
        File(cloud, "apps/smartband/fwupdater/en/$product/update.json").apply { parentFile!!.mkdirs() }.writeText(
            """{"updateInfo":{"updateMode":"all","versionCode":"000000000101","expire":24,"md5":"$md5",""" +
                """"fwUrl":"http://127.0.0.1:${KeepfitCloud.PORT}/fw/P1.bin"}}""")
        return firmware
    }
}
