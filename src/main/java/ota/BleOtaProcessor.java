package ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.meltelio.sdk.ble.keepfit.service.BluetoothLeService;

import java.util.UUID;

import ble.BleFlags;

/**
 * The firmware transfer over BLE: each packet is written to the band's command characteristic on
 * the link that OtaProgressTask opened (GattHelper).
 */
public class BleOtaProcessor extends OtaProcessor {

    public BleOtaProcessor(BluetoothLeService service) {
        super(service);
    }

    @Override
    protected boolean isLinkReady() {
        return writeCharacteristic() != null;
    }

    @Override
    protected boolean writePacket(byte[] packet) {
        BluetoothGattCharacteristic characteristic = writeCharacteristic();
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(packet);
        return GattHelper.getGatt().writeCharacteristic(characteristic);
    }

    /** Closes the transfer link: the band restarts with the new image. */
    @Override
    public void notifySuccess() {
        BluetoothGatt gatt = GattHelper.getGatt();
        if (gatt != null) {
            gatt.close();
            GattHelper.setGatt(null);
        }
    }

    private BluetoothGattCharacteristic writeCharacteristic() {
        BluetoothGatt gatt = GattHelper.getGatt();
        if (gatt == null) {
            return null;
        }
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(BleFlags.WRITE_UUID));
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }
}
