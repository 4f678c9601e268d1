// The host's part, not the app's: it plays a ring for the run script and the tests, on Robolectric's
// Bluetooth shadows. A ring is advertised to the scanner, accepts a GATT connection with the rings'
// GATT table (the linktop ring's data and SUOTA services, the aizo ring's DF00 service), sends
// notifications, drops or refuses the link when told, takes a bond request, and every write the app
// makes to one of its characteristics is printed as "ble> CHAR-UUID HEX" and kept in writes. GATT
// callbacks and the bond's report reach the app on the main looper after the call that caused them,
// as on a device.
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import util.ByteUtil2;
import static org.robolectric.Shadows.shadowOf;

public final class RingHost {

    /** The ring's GATT table: each service with its characteristics. */
    private static final String[][] GATT_TABLE = {
        {"00001822-0000-1000-8000-00805f9b34fb", "000066fe-0000-1000-8000-00805f9b34fb"},
        {"0000fef5-0000-1000-8000-00805f9b34fb", "8082caa8-41a6-4021-91c6-56f9b954cc34",
            "724249f0-5ec3-4b5f-8804-42345af08651", "6c53db25-47a1-45fe-a022-7c92fb334fd4",
            "9d84b9a3-000c-49d8-9183-855b673fda31", "457871e8-d516-4ca1-9116-57d0b17b9cb2",
            "5f78df94-798c-46f5-990a-b3eb6a065c88", "64b4e8b5-0de5-401b-a21d-acc8db3b913a",
            "42c3dfdd-77be-4d9c-8454-8f875267fb3b", "b7de1eea-823d-43bb-a3af-c4903dfce23c",
            "61c8849c-f639-4765-946e-5c3419bebb2a"},
        {"0000df00-0000-1000-8000-00805f9b34fb", "0000df01-0000-1000-8000-00805f9b34fb",
            "0000df02-0000-1000-8000-00805f9b34fb"},
    };
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Every characteristic write the app made, as "CHAR-UUID HEX". */
    public static final List<String> writes = new ArrayList<>();
    private static BluetoothGatt gatt;
    private static BluetoothGattCallback app;
    private static boolean refusing;
    /** Each ring's bond watch, by address; a ring advertised again gets a new one and its older one stops. */
    private static final Map<String, Object> bondWatch = new ConcurrentHashMap<>();

    private RingHost() {
    }

    /** Bluetooth on, and a ring named name at mac that advertises scanRecord. */
    public static void ring(String name, String mac, String scanRecordHex) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            // as the system does when Bluetooth comes on
            shadowOf(adapter).setEnabled(true);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        }
        refusing = false;
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(RingHost::accept);
        // the ring takes a bond request: createBond bonds it, and the stack reports the bond
        shadowOf(device).setCreatedBond(true);
        Object watch = new Object();
        bondWatch.put(device.getAddress(), watch);
        Thread stack = new Thread(() -> reportBond(device, watch));
        stack.setDaemon(true);
        stack.start();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ByteUtil2.hexToBytes(scanRecordHex)), -60,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Once the ring is bonded, as the stack reports it: among the adapter's bonded devices, then the bond-state broadcast. */
    private static void reportBond(BluetoothDevice device, Object watch) {
        try {
            while (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                if (bondWatch.get(device.getAddress()) != watch) {
                    return;
                }
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            return;
        }
        later(() -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (bondWatch.get(device.getAddress()) != watch || adapter.getBondedDevices().contains(device)) {
                return;
            }
            Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
            bonded.add(device);
            shadowOf(adapter).setBondedDevices(bonded);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        });
    }

    /** The ring sends value as a notification of a characteristic. */
    public static void notify(String service, String characteristic, String valueHex) {
        BluetoothGattCharacteristic chr = gatt.getService(UUID.fromString(service))
                .getCharacteristic(UUID.fromString(characteristic));
        byte[] value = ByteUtil2.hexToBytes(valueHex);
        BluetoothGatt connection = gatt;
        later(() -> {
            chr.setValue(value);
            app.onCharacteristicChanged(connection, chr);
        });
    }

    /** The ring drops the link (it restarts, or goes out of range). */
    public static void drop() {
        BluetoothGatt connection = gatt;
        shadowOf(connection).notifyDisconnection(connection.getDevice().getAddress());
    }

    /** The ring refuses the next connections (it is out of reach), until a ring is advertised again. */
    public static void refuse() {
        refusing = true;
    }

    /** A new connection to the ring: its GATT table, writes shown, and the ring accepts. */
    private static void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        if (refusing) {
            // as the stack reports a connection that fails: GATT_ERROR (133), disconnected
            BluetoothGattCallback refused = shadow.getGattCallback();
            later(() -> refused.onConnectionStateChange(newGatt, 133, BluetoothGatt.STATE_DISCONNECTED));
            return;
        }
        gatt = newGatt;
        for (String[] table : GATT_TABLE) {
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(table[0]),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i < table.length; i++) {
                BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic(UUID.fromString(table[i]),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                chr.addDescriptor(new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(chr);
                shadow.allowCharacteristicNotification(chr);
            }
            shadow.addDiscoverableService(service);
        }
        BluetoothGattCallback app = shadow.getGattCallback();
        RingHost.app = app;
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                later(() -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                later(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                later(() -> app.onCharacteristicRead(g, c, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                String write = c.getUuid() + " " + hex(c.getValue());
                writes.add(write);
                System.out.println("ble> " + write);
                later(() -> app.onCharacteristicWrite(g, c, status));
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                later(() -> app.onCharacteristicChanged(g, c));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                later(() -> app.onDescriptorWrite(g, d, status));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                later(() -> app.onMtuChanged(g, mtu, status));
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                later(() -> app.onReadRemoteRssi(g, rssi, status));
            }
        });
        String address = newGatt.getDevice().getAddress();
        later(() -> shadow.notifyConnection(address));
    }

    /** Callbacks come later, as the Bluetooth stack's do, never inside the call that caused them. */
    private static void later(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes == null ? new byte[0] : bytes) {
            text.append(String.format(Locale.ROOT, "%02x", b));
        }
        return text.toString();
    }
}
