package ota;

import android.bluetooth.BluetoothGatt;

/**
 * Holds the GATT link that the firmware transfer writes to, once OtaProgressTask has opened it.
 */
public final class GattHelper {

    private static volatile BluetoothGatt gatt;

    private GattHelper() {
    }

    public static void setGatt(BluetoothGatt value) {
        gatt = value;
    }

    public static BluetoothGatt getGatt() {
        return gatt;
    }
}
