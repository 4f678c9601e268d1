package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import actions.IntentKeys;
import ble.AppListItem;
import ble.BleFlags;
import broadcast.BroadcastActions;

import com.meltelio.sdk.ble.keepfit.aidl.AlarmInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.aidl.Weather;
import util.ByteFormat;
import util.ByteUtil2;
import util.PrefUtil;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Bound service, exposed through IRemoteService, that drives a BLE device over GATT. Each request
 * is a 20-byte packet with the opcode in byte 0, handed to sendPacket. Most senders return
 * defaultResult whether or not anything was sent.
 */
public class BluetoothLeService extends Service {
    private static int appMode = 0;
    private final IRemoteService.Stub binder;
    private static int connectStatus = 0;
    private static Handler discoveryHandler;
    private static Runnable discoveryRunnable;
    private static Handler reconnectDeviceHandler;
    private static Runnable reconnectDeviceRunnable;
    private static Handler discoveryDelayHandler;
    private static Runnable discoveryDelayRunnable;
    private int gender;
    private Handler handler;
    private List<AlarmInfoItem> alarmList;
    private String appId;
    private String appSecret;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt bluetoothGatt = null;
    private BluetoothManager bluetoothManager = null;
    private boolean autoReconnect = true;
    private int height;
    private int weight;
    private int stepIndex;
    private Runnable pendingTask;
    private boolean hasPendingRequest;

    private byte[] binDataCmd;
    private BleClientOption clientOption;
    private int timeOffset;
    private Handler connectTimeoutHandler;
    private String deviceAddress;
    private String deviceName;
    protected IServiceCallback serviceCallback;
    private ScanCallback leScanCallback2;
    protected String clientTag;
    private Thread serviceThread = null;
    private Thread syncHistoryThread = null;
    private long lastSendTime = 0L;
    public boolean bBusy = false;
    private boolean bIsDisconnecting = false;
    private long lastDisconnectTime = 0L;
    private boolean bUserDisconnect = false;
    private boolean connectRequested = false;
    private final int cmdTimeout;
    private int retryCount;
    private final ArgsRunnable argsTask;
    private int pendingCmdCount;
    private int sentCmdCount;
    private int defaultResult;
    private boolean bRotateWrist;
    private boolean bMisCallVibrate;
    private boolean bNoDisturbMode;
    private int lcdLight;
    private int sitAlertInterval;
    private int sitAlertNumber;
    private int dialStyle;
    private boolean bCallShowNOT;
    private boolean bShowVideo;
    private List<Weather> weatherList;
    private boolean bIsReconnecting;
    private boolean bIsDiscoveryServices;
    private final Runnable connectGattTimeoutRunnable;
    private boolean bSyncHistoryData;
    private boolean bBleCmdSessionCompleted;
    private final List<byte[]> cmdList;
    private boolean bIsClose;
    private final BroadcastReceiver bleReceiver;
    private final BluetoothAdapter.LeScanCallback leScanCallback;
    private int reconnectCount;
    private int scanMode;
    private boolean bSilenceMode;
    private boolean cmdProcessRunning;
    Runnable cmdProcessRunnable;
    private boolean bBinTransferDone;
    private final Runnable syncHistoryRunnable;

    // A Runnable that is given its string arguments before it runs.
    public interface ArgsRunnable extends Runnable {
        ArgsRunnable setArgs(String... args);
    }

    /**
     * Besides the app's own actions, this listens for adapter state changes and screen on/off.
     */
    private static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IntentKeys.ACTION_CONNECT);
        intentFilter.addAction(IntentKeys.ACTION_DISCONNECT);
        intentFilter.addAction(IntentKeys.ACTION_SEND_DATA);
        intentFilter.addAction(IntentKeys.ACTION_START_SYNC);
        intentFilter.addAction(IntentKeys.ACTION_STOP_SYNC);
        intentFilter.addAction(IntentKeys.ACTION_SCAN);
        intentFilter.addAction(IntentKeys.ACTION_UNBIND);
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        intentFilter.addAction(BroadcastActions.customAction);
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        return intentFilter;
    }

    private void reconnectFromDisconnect() {
        logInfoSafely("BluetoothLeService", "enter reconnectFromDisconnect status = " + connectStatus);
        clearCmdList(true);
        notifyConnectState(0, true);
        lastDisconnectTime = System.currentTimeMillis();
        bIsDisconnecting = true;
        logInfoSafely("BluetoothLeService", "call disconnected");
        disconnectGatt();
        if (this.bluetoothGatt == null) {
            logWarnSafely("BluetoothLeService", "mBluetoothGatt null");
            return;
        }
        // Two reconnect paths. Status 129 blocks the calling thread for 5 s and then reconnects on
        // the existing gatt object. Any other status cancels a pending reconnect runnable and
        // posts a new one after 5 s, so only one delayed reconnect is ever pending.
        if (connectStatus == 129) {
            logWarnSafely("BluetoothLeService", "----129----");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException interruptedException) {
                logWarnSafely("BluetoothLeService", "reconnectFromDisconnect exception: " + interruptedException.getMessage());
            }
            bluetoothGatt.connect();
        } else {
            if (reconnectDeviceHandler != null) {
                reconnectDeviceHandler.removeCallbacks(reconnectDeviceRunnable);
            }
            reconnectDeviceRunnable = new Runnable() {
                @Override
                public void run() {
                    logInfoSafely("BluetoothLeService", "call reconnectDevice");
                    // connectRequested is read when the runnable fires, not when it is posted, so
                    // a connect request made during the 5 s wait changes the argument.
                    reconnectDevice(!connectRequested);
                }
            };
            // reconnectDeviceHandler is created in initHandlers(); this line assumes onCreate()
            // has already run.
            reconnectDeviceHandler.postDelayed(reconnectDeviceRunnable, 5000);
            logInfoSafely("BluetoothLeService", "delay 5000 ms for reconnectDevice ");
        }
        // Not reached on the early return above, so connectStatus keeps its old value when
        // bluetoothGatt is null.
        connectStatus = 0;
    }

    private void finishBinTransfer() {
        clearCmdList(false);
        setConnected(true);
        Intent binIntent = new Intent(IntentKeys.ACTION_BIN_DATA);
        binIntent.putExtra("bin_data", binDataCmd);
        sendBroadcast(binIntent);
        // The last bin command goes back to the head of cmdList unless the transfer finished or
        // its opcode is 0xC6. Integer.toHexString drops leading zeros, so 0xC6 gives "c6" but 0x05
        // gives "5".
        if (!bBinTransferDone && binDataCmd != null && !Integer.toHexString(binDataCmd[0] & 0xFF).equalsIgnoreCase(new String[] { "c6" }[0])) {
            cmdList.add(0, binDataCmd);
            logWarnSafely("BluetoothLeService", "resending 1 data " + ByteFormat.toHexString(binDataCmd) + ", bBleCmdSessionCompleted " + bBleCmdSessionCompleted);
        }
        bBinTransferDone = false;
        binDataCmd = null;
    }

    private void resetReconnectState() {
        if (connectTimeoutHandler != null) {
            connectTimeoutHandler.removeCallbacks(connectGattTimeoutRunnable);
            logWarnSafely("BluetoothLeService", "resetReconnectDevice removeCallbacks connectGattTimeoutRunnable.");
        }
        bIsReconnecting = false;
        setConnectingState(false);
    }

    protected void closeGatt() {
        try {
            logErrorSafely("BluetoothLeService", " bluetooth gatt close");
            resetReconnectState();
            notifyConnectState(0, false);
            // Reconnect state is reset and state 0 is reported even when there is no gatt to
            // close. Exceptions from close are logged and not rethrown.
            if (bluetoothGatt == null) {
                logWarnSafely("BluetoothLeService", " mBluetoothGatt is null");
                return;
            }
            bluetoothGatt.close();
            // Cleared after close so later null checks see no connection.
            bluetoothGatt = null;
        } catch (Exception exception) {
            logErrorSafely("BluetoothLeService", "close exception: " + exception.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent iBlockPackage) {
        logWarnSafely("BluetoothLeService", "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logInfoSafely("BluetoothLeService", "onCreate 2.5.2");
        IntentKeys.init(getPackageName());
        PrefUtil.init(this);

        // The command thread is started once per instance. onDestroy stops it by clearing
        // cmdProcessRunning and interrupting it.
        if (serviceThread == null) {
            serviceThread = new Thread(cmdProcessRunnable);
            serviceThread.start();
        }

        notifyConnectState(0, false);
        initHandlers();
        int sdkVersion = Build.VERSION.SDK_INT;
        IntentFilter intentFilter = createIntentFilter();
        if (sdkVersion >= 26) {
            // Uses the flag-taking registerReceiver overload, available from API 26. Older
            // versions use the two-argument form.
            registerReceiver(bleReceiver, intentFilter, 2);
        } else {
            registerReceiver(bleReceiver, intentFilter);
        }
        // onCreate runs on the main thread, so this Handler posts to the main looper.
        handler = new Handler();
        deviceAddress = (String) PrefUtil.get("DEVICE_ADDRESS", "");
        reconnectDevice(true);
        if (sdkVersion >= 21) {
            leScanCallback2 = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    logInfoSafely("BluetoothLeService", "onScanFailed " + errorCode);
                }

                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    onLeScan2(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }
            };
        }
    }

    @Override
    public void onDestroy() {
        logWarnSafely("BluetoothLeService", "onDestroy");
        // History sync is turned off and silence mode on before the gatt is closed, so anything
        // reading these flags during the close already sees the service stopping.
        bSyncHistoryData = false;
        bSilenceMode = true;
        logInfoSafely("BluetoothLeService", "user disconnect device.");
        closeGatt();
        bUserDisconnect = true;
        logInfoSafely("BluetoothLeService", "enter silence mode " + bSilenceMode + " mUserDisconnected " + bUserDisconnect);
        if (reconnectDeviceHandler != null) {
            reconnectDeviceHandler.removeCallbacks(reconnectDeviceRunnable);
        }
        if (handler != null) {
            handler.removeCallbacks(pendingTask);
            handler.removeCallbacks(checkRunnable);
        }
        bIsDiscoveryServices = false;
        if (discoveryHandler != null) {
            logInfoSafely("BluetoothLeService", "discoveryServicesRunnable removed 1");
            discoveryHandler.removeCallbacks(discoveryRunnable);
        }
        if (discoveryDelayHandler != null) {
            logInfoSafely("BluetoothLeService", "discoveryServicesDelayRunnable removed 1");
            discoveryDelayHandler.removeCallbacks(discoveryDelayRunnable);
        }
        // Runs again after closeGatt() already did it. It only removes callbacks and clears flags,
        // so a repeat does no harm.
        resetReconnectState();
        cmdProcessRunning = false;
        if (serviceThread != null) {
            serviceThread.interrupt();
            serviceThread = null;
        }
        logErrorSafely("BluetoothLeService", "Ble Service-onDestroy");
        unregisterReceiver(bleReceiver);
        stopForeground(true);
        super.onDestroy();
        // Only appModes other than 0 and 1 end the whole process, and only after super.onDestroy()
        // has run.
        if (shouldKillProcess()) {
            android.os.Process.killProcess(android.os.Process.myPid());
            logErrorSafely("BluetoothLeService", "killProcess");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i10, int i11) {
        logInfoSafely("BluetoothLeService", "onStartCommand");
        // 1 is START_STICKY. The system recreates the service after a kill and calls this again
        // with a null intent.
        return 1;
    }

    @Override
    public boolean onUnbind(Intent iBlockPackage) {
        logWarnSafely("BluetoothLeService", "onUnbind");
        return super.onUnbind(iBlockPackage);
    }

    /**
     * Returns the flag stored by setConnected(). It starts out true.
     */
    private boolean isConnected() {
        return autoReconnect;
    }

    private Runnable checkRunnable;

    private int sendWeather2() {
        if (!isRemoteServiceReady("sendWeather2")) {
            return defaultResult;
        }
        int i10 = 0;
        // One 20-byte packet per entry, with the list index in byte 1. If an entry throws partway
        // through, the packet is still sent with whatever bytes were filled in.
        while (i10 < weatherList.size()) {
            Weather weather = weatherList.get(i10);
            byte[] bArr = new byte[20];
            if (weather != null) {
                try {
                    bArr[0] = 34;
                    bArr[1] = (byte) i10;
                    byte[] bytesInt = ByteUtil2.toBytes(weather.getTimestamp());
                    bArr[2] = bytesInt[0];
                    bArr[3] = bytesInt[1];
                    bArr[4] = bytesInt[2];
                    bArr[5] = bytesInt[3];
                    byte[] bytesShort = ByteUtil2.toBytes(weather.getDaytimeWeather());
                    bArr[6] = bytesShort[0];
                    bArr[7] = bytesShort[1];
                    byte[] bytesShort2 = ByteUtil2.toBytes(weather.getEveningweather());
                    bArr[8] = bytesShort2[0];
                    bArr[9] = bytesShort2[1];
                    // Temperatures are cast to signed bytes, so -128 to 127 survive unchanged.
                    bArr[10] = (byte) weather.getLowestT();
                    bArr[11] = (byte) weather.getHightestT();
                    bArr[12] = (byte) weather.getAirQuality();
                    byte[] bytesShort3 = ByteUtil2.toBytes(weather.getPM25());
                    bArr[13] = bytesShort3[0];
                    bArr[14] = bytesShort3[1];
                    bArr[15] = (byte) weather.getUV();
                    byte[] bytesShort4 = ByteUtil2.toBytes(weather.getAQI());
                    bArr[16] = bytesShort4[0];
                    bArr[17] = bytesShort4[1];
                    bArr[18] = (byte) weather.getCurT();
                } catch (Exception exception) {
                    logWarnSafely("BluetoothLeService", "exception: " + exception.getMessage());
                }
            }
            sendPacket(bArr);
            i10++;
        }
        return defaultResult;
    }

    private int sendAlarms() {
        if (!isRemoteServiceReady("setAlarms")) {
            return defaultResult;
        }
        for (int i10 = 0; i10 < alarmList.size(); i10++) {
            setNormalAlarm(alarmList.get(i10));
        }
        return defaultResult;
    }

    private int age;

    private int sendDeviceInfo() {
        if (!isRemoteServiceReady("setDeviceInfo2")) {
            return defaultResult;
        }
        // Bytes 3 and 4 stay zero. Every int field is cut to its low 8 bits.
        byte[] deviceInfoBytes = new byte[20];
        deviceInfoBytes[0] = 0x1B;
        deviceInfoBytes[1] = (byte) (bRotateWrist ? 1 : 0);
        deviceInfoBytes[2] = (byte) (bMisCallVibrate ? 1 : 0);
        deviceInfoBytes[5] = (byte) (bNoDisturbMode ? 1 : 0);
        deviceInfoBytes[6] = (byte) lcdLight;
        deviceInfoBytes[7] = (byte) sitAlertNumber;
        deviceInfoBytes[8] = (byte) sitAlertInterval;
        deviceInfoBytes[9] = (byte) dialStyle;
        // This flag is inverted: bCallShowNOT true sends 0, false sends 1.
        deviceInfoBytes[10] = (byte) (bCallShowNOT ? 0 : 1);
        deviceInfoBytes[11] = (byte) (bShowVideo ? 1 : 0);
        logInfoSafely("BluetoothLeService", "enableShortVideo:" + bShowVideo);

        sendPacket(deviceInfoBytes);
        return defaultResult;
    }

    private int setDeviceTime() {
        if (!isRemoteServiceReady("setDeviceTime")) {
            return defaultResult;
        }
        Calendar instance = Calendar.getInstance();
        byte[] bArr = new byte[20];
        timeOffset = getTimeZoneOffset(instance.getTimeInMillis());
        // Local time in seconds is epoch millis plus the zone offset, divided by 1000 and
        // truncated. With an 8 h offset that adds 28,800,000 ms, i.e. 28,800 s.
        int timeInMillis = (int) ((instance.getTimeInMillis() + timeOffset) / 1000);
        logWarnSafely("BluetoothLeService", "last: " + timeInMillis);
        byte[] bArr2 = ByteUtil2.toBytes(timeInMillis);
        // Layout: opcode 1, then four bytes from ByteUtil2.toBytes, then zeros up to byte 19.
        bArr[0] = 1;
        bArr[1] = bArr2[0];
        bArr[2] = bArr2[1];
        bArr[3] = bArr2[2];
        bArr[4] = bArr2[3];
        for (int i10 = 5; i10 < 20; i10++) {
            bArr[i10] = 0;
        }
        sendPacket(bArr);
        return defaultResult;
    }

    private int sendLanguage() {
        int i10;
        Locale locale;
        if (Build.VERSION.SDK_INT >= 24) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Chinese locales send CN only when the localized country name matches the fixed string;
        // every other zh locale is sent with TW.
        if (language.endsWith("zh")) {
            country = "\u4e2d\u56fd".equalsIgnoreCase(locale.getDisplayCountry()) ? "CN" : "TW";
        }
        String str = language + "-" + country;
        Log.i("BluetoothLeService", "setLanguage2 " + str);
        // The tag is built and logged before the readiness check, so it shows in the log even when
        // nothing is sent.
        if (!isRemoteServiceReady("setLanguage2")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        try {
            byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
            bArr[0] = 0x21;
            // The packet is 20 bytes and byte 0 is the opcode, so at most 19 tag bytes fit.
            // "en-US" takes 5 bytes, bytes 1 to 5.
            if (bytes.length <= 19) {
                i10 = bytes.length;
            } else {
                i10 = 18;
            }
            System.arraycopy(bytes, 0, bArr, 1, i10);
        } catch (Exception exception) {
            logWarnSafely("BluetoothLeService", "exception: " + exception.getMessage());
        }
        sendPacket(bArr);
        return defaultResult;
    }

    private int sendUserInfo() {
        if (!isRemoteServiceReady("setUserInfo")) {
            return defaultResult;
        }
        byte[] userInfoBytes = new byte[20];
        logInfoSafely("BluetoothLeService", "gender:" + gender);
        logInfoSafely("BluetoothLeService", "age:" + age);
        userInfoBytes[0] = 0x2;
        int n11 = age;
        if (gender == 1) {
            // Byte 1 packs age into the low 7 bits and gender into bit 7. For example, age 30 and
            // gender 1 gives 30 | 0x80 = 158 (0x9E). An age of 128 or more would run into the
            // gender bit.
            n11 |= 0x80;

            logInfoSafely("BluetoothLeService", "gender:male");
        } else {
            logInfoSafely("BluetoothLeService", "gender:female");
        }
        logInfoSafely("BluetoothLeService", "AA:" + n11);
        userInfoBytes[1] = (byte) n11;
        // Each int is cut to its low 8 bits, so a value above 255 wraps. For example, height 300
        // is sent as 44.
        userInfoBytes[2] = (byte) height;
        userInfoBytes[3] = (byte) weight;
        userInfoBytes[4] = (byte) stepIndex;
        sendPacket(userInfoBytes);
        return defaultResult;
    }


    private void startLeScan() {
        if (Build.VERSION.SDK_INT >= 21) {
            ScanSettings build = new ScanSettings.Builder().setScanMode(scanMode).build();
            // A ScanFilter with no criteria matches every advertising device.
            ScanFilter build2 = new ScanFilter.Builder().build();
            ArrayList<ScanFilter> arrayList = new ArrayList<>();
            arrayList.add(build2);
            // The LE scanner is null while the adapter is off, so the scan is skipped then.
            if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                bluetoothAdapter.getBluetoothLeScanner().startScan(arrayList, build, leScanCallback2);
            }
        } else {
            bluetoothAdapter.startLeScan(leScanCallback);
        }
        hasPendingRequest = true;
        logWarnSafely("BluetoothLeService", "startScan " + reconnectCount);


    }

    private void stopLeScan() {
        if (Build.VERSION.SDK_INT >= 21) {
            if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallback2);
            }
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        hasPendingRequest = false;
        logWarnSafely("BluetoothLeService", "stopScan " + reconnectCount);
    }

    private void syncDeviceTime() {
        setDeviceTime();
    }

    private List<BluetoothGattService> getGattServices() {
        try {
            if (bluetoothGatt == null) {
                return null;
            }
            return bluetoothGatt.getServices();
        } catch (Exception exception) {
            logWarnSafely("BluetoothLeService", "exception: " + exception.getMessage());
            return null;
        }
    }

    private void initCharacteristics() {
        logInfoSafely("BluetoothLeService", "service initCharacteristic.");
        boolean result = enableNotifyByUuid(BleFlags.MAIN_CHARACTERISTIC_UUID);
        for (String uuid : characteristicUuids) {
            enableNotifyByUuid(uuid);
        }
        if (!result) {
            logErrorSafely("BluetoothLeService", "connect charactistic error.");
        }
    }

    private String[] characteristicUuids;

    /**
     * The handlers are static and main-looper bound, and are created only when null. A recreated
     * service instance reuses the existing ones, along with any callbacks they still hold.
     */
    private void initHandlers() {
        if (reconnectDeviceHandler == null) {
            reconnectDeviceHandler = new Handler(getMainLooper());
        }
        if (connectTimeoutHandler == null) {
            connectTimeoutHandler = new Handler(getMainLooper());
        }
        if (discoveryHandler == null) {
            discoveryHandler = new Handler(getMainLooper());
        }
        if (discoveryDelayHandler == null) {
            discoveryDelayHandler = new Handler(getMainLooper());
        }
    }

    private boolean initBluetooth() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService("bluetooth");
            if (bluetoothManager == null) {
                logErrorSafely("BluetoothLeService", " Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            logErrorSafely("BluetoothLeService", " Unable to obtain a BluetoothAdapter.");
            return false;
        }
        // A disabled adapter returns false but leaves bluetoothAdapter assigned.
        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }
        logErrorSafely("BluetoothLeService", "Initialize BluetoothManager.");
        return true;
    }

    private boolean shouldKillProcess() {
        int n10 = appMode;
        return n10 != 0 && n10 != 1;
    }
    private boolean hasAppMode() {
        return appMode != 0;
    }

    private int getDeviceCode2() {
        if (!isRemoteServiceReady("getDeviceCode0")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 31;
        sendPacket(bArr);
        return defaultResult;
    }

    private int getDeviceDial2() {
        if (!isRemoteServiceReady("getDeviceDial0")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 52;
        sendPacket(bArr);
        return defaultResult;
    }

    private int getDeviceDialCustom2() {
        if (!isRemoteServiceReady("getDeviceDialCustom0")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 66;
        sendPacket(bArr);
        return defaultResult;
    }

    private int getDeviceInfo2() {
        if (!isRemoteServiceReady("getDeviceInfo2")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 12;
        sendPacket(bArr);
        return defaultResult;
    }

    private int getDeviceRssi2() {
        if (!isRemoteServiceReady("getDeviceRssi0")) {
            return defaultResult;
        }
        if (bluetoothGatt != null) {
            // The RSSI value comes back asynchronously through the GATT callback, not through this
            // return value.
            bluetoothGatt.readRemoteRssi();
        }
        return defaultResult;
    }

    private int getEqInfo2() {
        if (!isRemoteServiceReady("getEqInfo0")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 83;
        bArr[1] = 1;
        sendPacket(bArr);
        return defaultResult;
    }

    private int sendResetCommand() {
        // Unlike the other senders, this one does not call isRemoteServiceReady first.
        byte[] bArr = new byte[20];
        for (int i10 = 0; i10 < 20; i10++) {
            bArr[i10] = 0;
        }
        bArr[0] = 58;
        sendPacket(bArr);
        return defaultResult;
    }

    private int getCurSportData2() {
        if (!isRemoteServiceReady("getCurSportData")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 3;
        sendPacket(bArr);
        return defaultResult;
    }

    private int getDeviceBattery() {
        if (!isRemoteServiceReady("getDeviceBatery")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 11;
        sendPacket(bArr);
        return defaultResult;
    }

    private void closeConnection() {
        logInfoSafely("BluetoothLeService", "closeConnection");
        clearCmdList(true);
        notifyConnectState(0, true);
        lastDisconnectTime = System.currentTimeMillis();
        bIsDisconnecting = true;
        bIsClose = true;
        logInfoSafely("BluetoothLeService", "close");
        closeGatt();
        connectStatus = 0;
    }

    private void setConnected(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    private int startFactoryTestMode(boolean enable) {
        if (!isRemoteServiceReady("startFactoryTestMode0")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 80;
        if (enable) {
            bArr[1] = 1;
        } else {
            bArr[1] = 0;
        }
        sendPacket(bArr);
        return defaultResult;
    }

    private void setSyncHistoryData(boolean bSyncHistoryData) {
        this.bSyncHistoryData = bSyncHistoryData;
        if (bSyncHistoryData) {
            // Starting a sync empties the command queue first. Stopping only interrupts the
            // thread, which has to notice the interrupt or the cleared flag itself.
            clearCmdList(true);
            syncHistoryThread = new Thread(syncHistoryRunnable);
            syncHistoryThread.start();
        } else if (syncHistoryThread != null) {
            logWarnSafely("BluetoothLeService", "syncHistoryDataNow " + bSyncHistoryData);
            syncHistoryThread.interrupt();
            syncHistoryThread = null;
        }
    }

    private int setIdleTime(boolean enable) {
        if (!isRemoteServiceReady("setIdleTime")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 5;
        bArr[1] = (byte) (enable ? 1 : 0);
        sendPacket(bArr);
        return defaultResult;
    }
    private ArrayList<AppListItem> commandQueue;

    // Next four-digit sequence number after the last queued item; restarts at 0000 when the queue is full.
    private String nextSequenceNumber() {
        int i;
        if (!commandQueue.isEmpty()) {
            // Ids must parse as integers. For example, a last id of "0041" gives "0042". %04d pads
            // to four digits.
            if (commandQueue.size() < 9999) {
                ArrayList<AppListItem> emAPPListItemArrayList = commandQueue;
                i = Integer.parseInt(emAPPListItemArrayList.get(emAPPListItemArrayList.size() - 1).getId()) + 1;
            } else {
                commandQueue.remove(0);
                commandQueue.clear();
                i = 0;
            }
        } else {
            i = 0;
        }
        return String.format(Locale.ENGLISH, "%1$04d", i);
    }

}
