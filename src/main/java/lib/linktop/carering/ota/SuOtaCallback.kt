/*
 * Turns Bluetooth GATT callbacks from the device into Intents carrying step, error or named
 * integer extras, and passes each one straight to OtaTool.processStep, so OtaTool drives the
 * upgrade sequence from them. The class keeps no state of its own. It only reads otaTool's mStep,
 * chunkCounter and rebootSignalSent. On each completed patch-data write it calls sendBlock, so the
 * next send follows the device's write acknowledgement.
 */
package lib.linktop.carering.ota

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Intent
import lib.linktop.carering.loge

@SuppressLint("MissingPermission")
class SuOtaCallback(private val otaTool: OtaTool) : BluetoothGattCallback() {
    private val tag = "SuOtaCallback"

    /**
     * A failed MTU change is dropped without any Intent.
     */
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val intent = Intent().putExtra("otaMtu", mtu)
            postIntent(intent)
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
    ) {
        // The matching branch reads an unsigned integer at offset 0 in the width that
        // characteristic uses; characteristics not listed produce no Intent because process stays
        // false.
        var value = -1
        val key: String?
        var step = -1
        var process = false
        key = when (characteristic.uuid) {
            OtaTool.OTA_UUID_VERSION -> {
                value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
                process = true
                "otaVersion"
            }

            OtaTool.OTA_UUID_PATCH_DATA_CHAR_SIZE -> {
                value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0)
                process = true
                "otaPathDataSize"
            }

            OtaTool.OTA_UUID_MTU -> {
                value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0)
                process = true
                "otaMtu"
            }

            OtaTool.OTA_UUID_L2CAP_PSM -> {
                value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0)
                process = true
                "otaL2capPsm"
            }

            // Memory info has no key and is reported as step 5, with the 32-bit value in the value
            // extra.
            OtaTool.OTA_UUID_MEM_INFO -> {
                step = 5
                value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0)
                process = true
                null
            }

            else -> null
        }
        if (process) {
            val intent = Intent()
            if (key != null) {
                intent.putExtra(key, value)
            } else {
                intent.putExtra("step", step).putExtra("value", value)
            }
            postIntent(intent)
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
    ) {
        loge(tag, "onCharacteristicWrite: status = $status, characteristic?.uuid:${characteristic.uuid}")
        var intent: Intent? = null
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val step: Int = when (characteristic.uuid) {
                // A memory-device write advances to step 3 only while mStep is 2 or 3; at any
                // other step it is ignored.
                OtaTool.OTA_UUID_MEM_DEV -> if (otaTool.mStep == 2 || otaTool.mStep == 3) 3 else -1

                OtaTool.OTA_UUID_GPIO_MAP -> 4
                OtaTool.OTA_UUID_PATCH_LEN -> 5
                // Each acknowledged patch-data write triggers the next sendBlock unless
                // chunkCounter is -1, and it never posts an Intent itself.
                OtaTool.OTA_UUID_PATCH_DATA -> {
                    if (otaTool.chunkCounter != -1) otaTool.sendBlock()

                    -1
                }

                else -> -1
            }
            if (step > 0) intent = Intent().putExtra("step", step)
        } else {
            // Write failures are reported as error 65535 unless the reboot signal has already been
            // sent, in which case they are dropped.
            if (!otaTool.rebootSignalSent) intent =
                Intent().putExtra("error", 65535)
        }
        if (intent != null) postIntent(intent)
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int
    ) {
        loge(tag, "onDescriptorWrite: status = $status, descriptor?.uuid:${descriptor.uuid}")
        var intent: Intent? = null
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Only the status characteristic's descriptor advances to step 2, while any failed
            // descriptor write reports error 65535.
            when (descriptor.characteristic?.uuid) {
                OtaTool.OTA_UUID_SERV_STATUS -> intent = Intent().putExtra("step", 2)
            }
        } else {
            intent = Intent().putExtra("error", 65535)
        }
        if (intent != null) postIntent(intent)
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
        loge(tag, "onCharacteristicChanged: characteristic?.uuid:${characteristic?.uuid}")
        var intent: Intent? = null
        characteristic?.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)?.let {
            // Worked mapping: 2 gives step 5, 16 gives step 3, and 7 gives step -1 with error 7.
            var step = -1
            // Values other than 2 and 16 are reported as an error code
            var error = it
            when (it) {
                2 -> {
                    step = 5
                    error = -1
                }

                16 -> {
                    step = 3
                    error = -1
                }
            }
            // A UINT8 value is never negative, so one of these checks always holds and every value
            // read posts an Intent; nothing is posted when the characteristic or its value is
            // null.
            if (step >= 0 || error >= 0) intent = Intent().putExtra("step", step).putExtra("error", error)
            if (intent != null) postIntent(intent!!)
        }
    }

    private fun postIntent(intent: Intent) {
        otaTool.processStep(intent)
    }
}
