package ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.os.AsyncTask;

import com.meltelio.sdk.ble.keepfit.service.BluetoothLeService;

/**
 * Opens the GATT link to the band for the firmware transfer and publishes it once its services
 * are discovered; the caller hands it on (onProgressUpdate).
 */
public class OtaProgressTask extends AsyncTask<Void, BluetoothGatt, Void> {

    private final BluetoothLeService service;
    private final BluetoothDevice device;
    private final OtaProcessor otaTask;

    public OtaProgressTask(BluetoothLeService service, BluetoothDevice device, OtaProcessor otaTask) {
        this.service = service;
        this.device = device;
        this.otaTask = otaTask;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        device.connectGatt(service, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    otaTask.stop();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    publishProgress(gatt);
                }
            }
        });
        return null;
    }
}
