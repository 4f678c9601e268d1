package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import common.IntentKeys;

import com.meltelio.sdk.ble.keepfit.aidl.AlarmInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.aidl.Weather;
import util.ByteFormat;
import util.ByteUtil2;
import util.PrefUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
    private Handler handler;
    private Runnable checkRunnable;
    private Runnable pendingTask;
    private boolean discoveryPending;
    private int reconnectCount;
    private int attemptCount;
    private int maxAttempts;

    protected IServiceCallback serviceCallback;
    private final ArgRunnable callbackTask;

    private byte[] binData;
    private BleClientOption clientOption;
    private int gender;
    private int height;
    private int weight;
    private int stride;
    private int stepIndex;
    private int age;
    private String deviceAddress;
    private String deviceName;
    private String savedText;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt bluetoothGatt = null;
    private boolean connected = false;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicLists = new ArrayList<>();
    private Thread workerThread = null;
    private long lastTime = 0L;
    public boolean forceDisconnect = false;
    private int authResult;
    private int bytesReceived;
    private int defaultResult;
    private boolean connecting;
    private boolean enableVibrate;
    private boolean enableQuiet;
    private int brightness;
    private int dialStyle;
    private boolean enableCalling;
    private boolean enableShortVideo;
    private List<Weather> weatherList;
    private List<AlarmInfoItem> alarmList;
    private final BluetoothGattCallback gattCallback;
    private HashMap<String, BluetoothGattService> serviceMap;
    private final ArrayList<BluetoothGatt> gattList;
    private boolean cmdPending;
    private final List<byte[]> cmdList;
    // When set, a running scan and its pending runnables are stopped before a new scan state is applied.
    private boolean stopPreviousScan;

    protected void scanLeDevice(boolean enable) {
        if (bluetoothAdapter == null) {
            return;
        }
        logInfoSafely("BluetoothLeService", "scanLeDevice " + enable);
        try {
            // forceDisconnect holds the current scan state here. A call asking for the state
            // already in force returns early, so the two delayed runnables are never posted twice
            // for one scan.
            if (this.forceDisconnect == enable) {
                logInfoSafely("BluetoothLeService", "scanLeDevice ignored current state: " + this.forceDisconnect);
                return;
            }
            this.forceDisconnect = enable;
            // Cancelling both runnables before the new state is applied keeps an older timer from
            // stopping or restarting a scan begun after it.
            if (this.stopPreviousScan) {
                if (this.handler != null) {
                    this.handler.removeCallbacks(this.pendingTask);
                    logInfoSafely("BluetoothLeService", "removeCallbacks pre scan scanLeDeviceRunnable");
                    this.handler.removeCallbacks(this.checkRunnable);
                    logInfoSafely("BluetoothLeService", "removeCallbacks pre scan stopLeDeviceRunnable");
                }
                stopLeScan();
            }
            if (enable) {
                // Runs 10 s after a scan starts. It always stops the scan. If discoveryPending is
                // set, it also cancels the 15 s rescan. It reconnects automatically only once
                // reconnectCount is at least 1, clearing discoveryPending first so the reconnect
                // happens once.
                this.checkRunnable = new Runnable() {
                    @Override
                    public void run() {
                        BluetoothLeService.this.stopLeScan();
                        if (BluetoothLeService.this.discoveryPending) {
                            BluetoothLeService.this.logInfoSafely("BluetoothLeService", "b133 scanTimes " + BluetoothLeService.this.reconnectCount);
                            if (BluetoothLeService.this.handler != null) {
                                BluetoothLeService.this.handler.removeCallbacks(BluetoothLeService.this.pendingTask);
                                BluetoothLeService.this.logInfoSafely("BluetoothLeService", "removeCallbacks scanLeDeviceRunnable");
                            }
                            if (BluetoothLeService.this.reconnectCount < 1) {
                                return;
                            }
                            BluetoothLeService.this.discoveryPending = false;
                            BluetoothLeService.this.reconnectDevice(true);
                        }
                    }
                };
                this.handler.postDelayed(this.checkRunnable, 10000L);
                // Runs 15 s after a scan starts unless cancelled. It raises reconnectCount, which
                // the 10 s check needs to be at least 1, then re-enters scanLeDevice with the
                // current state and cancels the stop runnable.
                this.pendingTask = new Runnable() {
                    @Override
                    public void run() {
                        BluetoothLeService.this.reconnectCount++;
                        BluetoothLeService.this.scanLeDevice(BluetoothLeService.this.forceDisconnect);
                        if (BluetoothLeService.this.handler != null) {
                            BluetoothLeService.this.handler.removeCallbacks(BluetoothLeService.this.checkRunnable);
                            BluetoothLeService.this.logInfoSafely("BluetoothLeService", "removeCallbacks stopLeDeviceRunnable");
                        }
                    }
                };
                this.handler.postDelayed(this.pendingTask, 15000L);
                startLeScan();
            }
        } catch (Exception e) {
            logWarnSafely("BluetoothLeService", "scanLeDevice exception: " + e.getMessage());
        }
    }

    /**
     * Passes when nothing has been received yet (bytesReceived 0) or defaultResult is 200.
     * Otherwise callers return defaultResult without sending anything.
     */
    private boolean isRemoteServiceReady(String callName) {
        logInfoSafely("BluetoothLeService", "called RemoteService " + callName);
        if (this.bytesReceived == 0 || this.defaultResult == 200) {
            return true;
        }
        logErrorSafely("BluetoothLeService", "called " + callName + " error:" + this.defaultResult);
        return false;
    }

    /**
     * This wrapper and the three below it swallow any exception from logging, including the file
     * write, so logging never interrupts the Bluetooth flow.
     */
    private void logWarnSafely(final String str, final String str2) {
        try {
            logWarn(str, str2);
        } catch (Exception e) {
        }
    }

    private void logInfoSafely(final String str, final String str2) {
        try {
            logInfo(str, str2);
        } catch (Exception e) {
        }
    }

    private void logErrorSafely(final String str, final String str2) {
        try {
            logError(str, str2);
        } catch (Exception e) {
        }
    }

    private void logDebugSafely(final String str, final String str2) {
        try {
            logDebug(str, str2);
        } catch (Exception e) {
        }
    }

    private int getDialServerInfo2(String dialJsonUrl) {
        if (!isRemoteServiceReady("getDialServerInfo0")) {
            return this.defaultResult;
        }
        // Time is in seconds to match the stored expiry. Its default of 0 means the first call
        // always fetches. Example: now 1000 with expiry 900 fetches, and expiry 1200 uses the
        // cache.
        long timestamp = System.currentTimeMillis() / 1000;
        long expireTime = ((Long) PrefUtil.get("DIALMARKET_EXPIRE_TIMESTAMP", 0L)).longValue();
        String dialJson = (String) PrefUtil.get("DIALMARKET_JSON", "");
        if (timestamp > expireTime || dialJson.isEmpty()) {
            logWarnSafely("BluetoothLeService", "getDialServerInfo0 request latest content after " + expireTime);
            // The fetch runs on its own thread, so defaultResult is returned before it completes.
            new Thread(this.callbackTask.withArgs(dialJsonUrl)).start();
        } else {
            try {
                // With no callback registered, the cached content is not delivered anywhere.
                if (this.serviceCallback != null) {
                    logWarnSafely("BluetoothLeService", "getDialServerInfo0 use local content before " + expireTime);
                    this.serviceCallback.onNotifyDialJsonContent(dialJson);
                }
            } catch (RemoteException e) {
                logWarnSafely("BluetoothLeService", "exception: " + e.getMessage());
            }
        }
        return this.defaultResult;
    }


    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param deviceName The destination device name.
     * @param address The destination device address that we want to connect to.
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    private synchronized boolean connectManual(String deviceName, String address) {
        // A request made while hasAppMode() is true is refused without touching the stored device
        // or any GATT.
        if (hasAppMode()) {
            logWarnSafely("BluetoothLeService", "connectManual ignored when connecting state.");
            return false;
        }
        this.deviceName = deviceName;
        this.deviceAddress = address;
        try {
            logInfoSafely("BluetoothLeService",
                    String.format("trying connect to [%1$s].", address));
            if (bluetoothAdapter == null || address == null) {
                notifyConnectState(0, false);
                logWarnSafely("BluetoothLeService", "BluetoothAdapter not initialized or unspecified address.");
                return false;
            }

            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                logWarnSafely("BluetoothLeService", "Device not found.  Unable to connect.");
                notifyConnectState(0, false);
                return false;
            }
            // Every earlier GATT client is closed before a new one is opened. After this, gattList
            // holds only the new connection.
            for (BluetoothGatt gatt : gattList) {
                if (gatt != null) {
                    gatt.close();
                }
            }
            gattList.clear();
            // From API 23 the LE transport is requested explicitly. With autoConnect true, Android
            // completes the connection whenever the device becomes available, not immediately.
            if (Build.VERSION.SDK_INT >= 23) {
                bluetoothGatt = device.connectGatt(this, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = device.connectGatt(this, true, gattCallback);
            }
            gattList.add(bluetoothGatt);
            logInfoSafely("BluetoothLeService", "Trying to create a new connection.");
            // State 1 is reported once the attempt starts. Every failure path reports 0. The real
            // outcome arrives later through gattCallback.
            notifyConnectState(1, false);
            // Trying to create a new connection.
            return true;
        } catch (Exception e) {
            logWarnSafely("BluetoothLeService", "connectManual exception: " + e.getMessage());
            notifyConnectState(0, false);
            return false;
        }
    }

    private void clearCmdList(boolean keepBinData) {
        // cmdPending is always set. cmdList and binData are emptied only when the flag is true.
        this.cmdPending = true;
        if (keepBinData) {
            logInfoSafely("BluetoothLeService", "clear cmd list");
            this.cmdList.clear();
            this.binData = null;
        }
    }

    private int getBandFunction2() {
        if (!isRemoteServiceReady("getBandFunction20")) {
            return this.defaultResult;
        }
        // Java zero-fills new arrays, so only the command code in byte 0 is non-zero.
        byte[] buffer = new byte[20];
        buffer[0] = 32;
        sendPacket(buffer);
        return this.defaultResult;
    }

    private boolean enableNotifyByUuid(String uuid) {
        for (ArrayList<BluetoothGattCharacteristic> chars : this.characteristicLists) {
            Iterator<BluetoothGattCharacteristic> it = chars.iterator();
            while (it.hasNext()) {
                BluetoothGattCharacteristic charc = it.next();
                // UUIDs are compared ignoring case. Only the first match across all lists gets
                // notifications; false means no characteristic matched.
                if (uuid.equalsIgnoreCase(charc.getUuid().toString())) {
                    setCharacteristicNotification(charc, true);
                    return true;
                }
            }
        }
        return false;
    }

    private int setHourFormat2(int hour) {
        if (!isRemoteServiceReady("setHourFormat2")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        buffer[0] = 29;
        buffer[1] = (byte) hour;
        sendPacket(buffer);
        return this.defaultResult;
    }

    private int setDeviceWallpaperState2(int state) {
        if (!isRemoteServiceReady("setDeviceWallpaperState0")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        buffer[0] = 54;
        buffer[1] = (byte) state;
        sendPacket(buffer);
        return this.defaultResult;
    }

    private int setPhoneMode(boolean support) {
        if (!isRemoteServiceReady("setPhontMode")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        buffer[0] = 7;
        if (support) {
            buffer[1] = 1;
        } else {
            buffer[1] = 0;
        }
        sendPacket(buffer);
        return this.defaultResult;
    }

    private int setPhoneMac2(String phoneMac) {
        if (!isRemoteServiceReady("setPhoneMac0")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        buffer[0] = 73;
        byte[] phoneMacArray = phoneMac.getBytes();
        // At most 18 bytes of the string in the default charset go into bytes 1 to 18, and byte 19
        // stays 0. A 17-character string fills bytes 1 to 17.
        for (int i = 0; i < phoneMacArray.length && i < 18; i++) {
            buffer[i + 1] = phoneMacArray[i];
        }
        sendPacket(buffer);
        return this.defaultResult;
    }

    public int setDeviceDialState2(int curDial) {
        if (!isRemoteServiceReady("setDeviceDialState0")) {
            return this.defaultResult;
        }
        // Queued commands and binData are dropped before the dial switch is sent.
        clearCmdList(true);
        byte[] buffer = new byte[20];
        buffer[0] = 53;
        buffer[1] = (byte) curDial;
        sendPacket(buffer);
        return this.defaultResult;
    }

    protected void disconnectGatt() {
        try {
            logErrorSafely("BluetoothLeService", "bluetooth gatt disconnect");
            // The reconnect state is reset and state 0 is reported before the disconnect, even
            // when no GATT exists. The GATT is not closed here; it stays in gattList until the
            // next connect closes it.
            resetReconnectState();
            notifyConnectState(0, false);
            if (bluetoothGatt == null) {
                logWarnSafely("BluetoothLeService", "mBluetoothGatt is null");
            } else {
                bluetoothGatt.disconnect();
            }
        } catch (Exception e) {
            logErrorSafely("BluetoothLeService", "disconnect exception: " + e.getMessage());
        }
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param deviceName The destination device name.
     * @param address The destination device address that we want to connect to.
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    private synchronized boolean connectAuto(String deviceName, String address) {
        if (hasAppMode()) {
            logWarnSafely("BluetoothLeService", "connectAuto ignored when connecting state.");
            return false;
        }
        logInfoSafely("BluetoothLeService",
                String.format("trying connect to auto [%1$s] ", address));
        // Unlike connectManual, a null or empty address returns false without reporting state 0
        // and without overwriting the stored name and address.
        if (address == null || address.isEmpty()) {
            return false;
        }
        this.deviceName = deviceName;
        this.deviceAddress = address;
        try {
            if (bluetoothAdapter == null) {
                notifyConnectState(0, false);
                logWarnSafely("BluetoothLeService", "BluetoothAdapter not initialized or unspecified address.");
                return false;
            }
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                logWarnSafely("BluetoothLeService", "Device not found.  Unable to connect.");
                notifyConnectState(0, false);
                return false;
            }
            for (BluetoothGatt gatt : gattList) {
                if (gatt != null) {
                    gatt.close();
                }
            }
            gattList.clear();
            if (Build.VERSION.SDK_INT >= 23) {
                bluetoothGatt = device.connectGatt(this, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = device.connectGatt(this, true, gattCallback);
            }
            gattList.add(bluetoothGatt);
            logInfoSafely("BluetoothLeService", "Trying to create a new connection auto");
            notifyConnectState(1, false);
            return true;
        } catch (Exception e) {
            logErrorSafely("BluetoothLeService", "connectAuto exception: " + e.getMessage());
            notifyConnectState(0, false);
            return false;
        }
    }

    private int setDeviceName2(String deviceName) {
        if (!isRemoteServiceReady("setDeviceName0")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        buffer[0] = 48;
        byte[] nameArray = deviceName.getBytes();
        // Only the first 11 bytes are sent, in bytes 1 to 11. A multi-byte character can be cut in
        // the middle.
        for (int i = 0; i < nameArray.length && i < 11; i++) {
            buffer[i + 1] = nameArray[i];
        }
        sendPacket(buffer);
        return this.defaultResult;
    }

    private int setAppId2(String appId) {
        if (!isRemoteServiceReady("setAppId0")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        buffer[0] = 72;
        byte[] buffer2 = appId.getBytes();
        // At most 18 bytes of the id fit, in bytes 1 to 18. Anything longer is truncated.
        for (int i = 0; i < buffer2.length && i < 18; i++) {
            buffer[i + 1] = buffer2[i];
        }
        sendPacket(buffer);
        return this.defaultResult;
    }

    private int setGoal(int goal) {
        if (!isRemoteServiceReady("setGoal")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        buffer[0] = 26;
        // The four bytes go into bytes 1 to 4 in the order ByteUtil2.toBytes returns them.
        byte[] goalArray = ByteUtil2.toBytes(goal);
        buffer[1] = goalArray[0];
        buffer[2] = goalArray[1];
        buffer[3] = goalArray[2];
        buffer[4] = goalArray[3];
        sendPacket(buffer);
        return this.defaultResult;
    }

    private int setEqInfo(int xl, int mid, int base, int[] frequency) {
        if (!isRemoteServiceReady("setEqInfo20")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        buffer[0] = 83;
        buffer[1] = 0;
        buffer[2] = (byte) xl;
        buffer[3] = (byte) mid;
        buffer[4] = (byte) base;
        // Frequency bytes are written only when base is 10 to 15, and frequency must hold at least
        // base entries. Example: base 15 fills bytes 5 to 19, the last byte of the 20-byte packet.
        // For base 9, bytes 5 onward stay 0.
        if (base >= 10 && base <= 15) {
            for (int i = 0; i < base; i++) {
                buffer[i + 5] = (byte) frequency[i];
            }
        }
        sendPacket(buffer);
        return this.defaultResult;
    }

    /**
     * Sent without the readiness check and always returns 0.
     */
    private int setCommandFlag(int flag) {
        byte[] buffer = new byte[20];
        buffer[0] = 77;
        buffer[1] = 7;
        buffer[2] = (byte) flag;
        sendPacket(buffer);
        return 0;
    }

    private int setTemperatureMode2(boolean is_fahrenheit) {
        if (!isRemoteServiceReady("setTemperatureMode2")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        for(int i=0;i<20;i++){
            buffer[i]=0;
        }
        buffer[0] = 55;
        if (is_fahrenheit) {
            buffer[1] = 1;
        } else {
            buffer[1] = 0;
        }
        sendPacket(buffer);
        return this.defaultResult;
    }

    private void reconnectDevice(boolean auto) {
        if (hasAppMode()) {
            logWarnSafely("BluetoothLeService", "reconnectDevice ignored when connecting state.");
            return;
        }
        // The manager and adapter are cleared so initBluetooth obtains them again. Nothing
        // connects unless an earlier connect stored deviceAddress.
        this.bluetoothManager = null;
        this.bluetoothAdapter = null;
        initBluetooth();
        resetReconnectState();
        String address = this.deviceAddress;
        if (address != null) {
            if (auto) {
                connectAuto(this.deviceName, address);
            } else {
                connectManual(this.deviceName, address);
            }
        }
    }

    private int setContactCrc2(String crc) {
        if (!isRemoteServiceReady("setContactCrc0")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        buffer[0] = 70;
        byte[] crcArray = ByteUtil2.hexToBytes(crc);
        // Only the first four converted bytes are sent, in bytes 1 to 4. Eight hex digits fill
        // them all.
        for (int i = 0; i < crcArray.length && i < 4; i++) {
            buffer[i + 1] = crcArray[i];
        }
        sendPacket(buffer);
        return this.defaultResult;
    }

    private int sendVibrationSignal2(int level) {
        if (!isRemoteServiceReady("sendVibrationSignal")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        // Out-of-range levels become 10 rather than the nearest bound, so both -1 and 11 are sent
        // as 10.
        if (level < 0 || level > 10) {
            level = 10;
        }
        buffer[0] = 4;
        buffer[1] = (byte) level;
        sendPacket(buffer);
        return this.defaultResult;
    }

    private int setDeviceCode2(int idx, int cls, int subcls) {
        if (!isRemoteServiceReady("setDeviceCode0")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        buffer[0] = 75;
        buffer[1] = (byte) idx;
        buffer[2] = (byte) cls;
        buffer[3] = (byte) subcls;
        sendPacket(buffer);
        return this.defaultResult;
    }

    /**
     * Returns true only when IntentKeys.protocolType is 2 and cmd matches one of the session
     * codes, ignoring case. For any other protocol it returns false for every input, and the
     * commands table only changes what is logged. The loop bounds 15 and 42 equal the array
     * lengths, so adding a code means raising the bound too.
     */
    private boolean requiresSessionResponse(String cmd) {
        String[] commands = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "0A", "0B", "0C", "0D", "0F", "11", "13", "14", "15", "16", "17", "18", "19", "1A", "1B", "1C", "1D", "1E", "1F", "21", "23", "24", "25", "26", "27", "28", "29", "2A", "2B", "2C", "2D", "2E", "2F"};
        String[] session_commands = {"c4", "f1", "f2", "f3", "f4", "f5", "f6", "f7", "f8", "f9", "fb", "fc", "fd", "fe", "ff"};
        if (IntentKeys.protocolType == 2) {
            for (int i = 0; i < 15; i++) {
                if (cmd.equalsIgnoreCase(session_commands[i])) {
                    logDebugSafely("BluetoothLeService", "process_cmd_runnable running has response type require session response " + cmd);
                    return true;
                }
            }
            return false;
        }
        for (int i2 = 0; i2 < 42; i2++) {
            if (cmd.equalsIgnoreCase(commands[i2])) {
                logDebugSafely("BluetoothLeService", "process_cmd_runnable running no response type require session response " + cmd);
                return false;
            }
        }
        return false;
    }

    private void setSmsRspTotalCrc(int count, int contactCrc) {
        logInfoSafely("BluetoothLeService", "setSmsRspTotalCrc start: " + Integer.toHexString(contactCrc));
        byte[] buffer = new byte[20];
        buffer[0] = 77;
        buffer[1] = 1;
        // The count byte is capped at 5, so a count of 9 is sent as 5. Unlike the setters, this
        // packet is sent without the readiness check.
        buffer[2] = (byte) (count > 5 ? 5 : count);
        // Integer.toHexString omits leading zeros, so 0x00ABCDEF gives "abcdef" with six digits,
        // not eight. At most four converted bytes are copied into bytes 3 to 6. Any byte not
        // filled stays 0.
        byte[] crcBytes = ByteUtil2.hexToBytes(Integer.toHexString(contactCrc));
        byte[] crcReverse = ByteUtil2.reverse(crcBytes, crcBytes.length);
        int i = 0;
        while (i < crcReverse.length && i < 4) {
            buffer[i + 3] = crcReverse[i];
            i++;
        }
        logInfoSafely("BluetoothLeService", "setSmsRspTotalCrc end: " + ByteFormat.toHex(buffer));
        sendPacket(buffer);
    }

    private int setOption2(BleClientOption option) {
        // This setter is gated on authResult rather than isRemoteServiceReady. A failure returns
        // before the stored option is replaced.
        if (this.authResult != 200) {
            Log.e("BluetoothLeService", "called setOption error:" + this.authResult);
            return this.authResult;
        }
        this.clientOption = option;
        logInfoSafely("BluetoothLeService", "setOption");
        if (this.clientOption != null) {
            BleClientOption option2 = this.clientOption;
            if (!(option2 == null || option2.getDeviceProfile() == null)) {
                this.connecting = this.clientOption.getDeviceProfile().isEnableLight();
                this.enableVibrate = this.clientOption.getDeviceProfile().isEnableVibrate();
                this.enableQuiet = this.clientOption.getDeviceProfile().isEnableQuite();
                this.brightness = this.clientOption.getDeviceProfile().getQuiteStartHour();
                this.attemptCount = this.clientOption.getDeviceProfile().getQuiteEndHour();
                this.maxAttempts = this.clientOption.getDeviceProfile().getQuiteStartMin();
                this.dialStyle = this.clientOption.getDeviceProfile().getQuiteEndMin();
                this.enableCalling = this.clientOption.getDeviceProfile().isEnableCalling();
                this.enableShortVideo = this.clientOption.getDeviceProfile().isEnableShortVideo();
                logInfoSafely("BluetoothLeService", "this.enableCalling:" + this.enableCalling);
                logInfoSafely("BluetoothLeService", "this.enableShortVideo:" + this.enableShortVideo);
            }
            BleClientOption option3 = this.clientOption;
            if (!(option3 == null || option3.getUserProfile() == null)) {
                this.height = this.clientOption.getUserProfile().getHeight();
                this.weight = this.clientOption.getUserProfile().getWeight();
                this.stride = this.clientOption.getUserProfile().getStride();
                this.stepIndex = this.clientOption.getUserProfile().getUnit();
                this.gender = this.clientOption.getUserProfile().getGender();
                logInfoSafely("BluetoothLeService", "this.gender:" + this.gender);
                this.age = this.clientOption.getUserProfile().getAge();
                logInfoSafely("BluetoothLeService", "this.age:" + this.age);
            }
            // An empty or null timer list keeps the previous alarms. A null weather list keeps the
            // previous weather, while an empty one replaces it.
            if (this.clientOption.getItemsTimer() != null && this.clientOption.getItemsTimer().size() > 0) {
                this.alarmList = this.clientOption.getItemsTimer();
            }
            if (this.clientOption.getWeather() != null) {
                this.weatherList = this.clientOption.getWeather();
            }
        }
        return this.authResult;
    }

    private int writeCharacteristic2(String uuid, byte[] value) {
        try {
            if (this.bluetoothGatt == null) {
                logWarnSafely("BluetoothLeService", "mBluetoothGatt null");
                return 0;
            }
            // serviceMap is looked up by the characteristic UUID string, not by a service UUID.
            // Results: 0 means no GATT, 1 no service, 2 no characteristic, 3 exception. Otherwise
            // authResult is returned, whatever writeCharacteristic itself reported, because that
            // result is only logged.
            BluetoothGattService service = this.serviceMap.get(uuid);
            if (service == null) {
                logWarnSafely("BluetoothLeService", "gap_service null");
                return 1;
            }
            BluetoothGattCharacteristic charac = service.getCharacteristic(UUID.fromString(uuid));
            if (charac == null) {
                logWarnSafely("BluetoothLeService", "dev_name null");
                return 2;
            }
            charac.setValue(value);
            logInfoSafely("BluetoothLeService", "writeCharacteristic0" + this.bluetoothGatt.writeCharacteristic(charac));
            return this.authResult;
        } catch (Exception e) {
            logErrorSafely("BluetoothLeService", "writeCharacteristic0 exception: " + e.getMessage());
            return 3;
        }
    }

    /**
     * Always writes to logcat, and also appends to the log file while connected is true.
     */
    public void logDebug(String tag, String msg) {
        Log.d(tag, msg);
        if (this.connected) {
            ByteFormat.writeLog(this, "[debug]" + tag + ":" + msg, IntentKeys.logDir, IntentKeys.logFile);
        }
    }

    public void logWarn(String tag, String msg) {
        Log.w(tag, msg);
        if (this.connected) {
            ByteFormat.writeLog(this, "[warn]" + tag + ":" + msg, IntentKeys.logDir, IntentKeys.logFile);
        }
    }

    public void logError(String tag, String msg) {
        Log.e(tag, msg);
        if (this.connected) {
            ByteFormat.writeLog(this, "[error]" + tag + ":" + msg, IntentKeys.logDir, IntentKeys.logFile);
        }
    }
}
