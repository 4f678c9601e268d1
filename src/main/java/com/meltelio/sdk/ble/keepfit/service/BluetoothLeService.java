/*
 * Keeps one bound Android service connected to a single Bluetooth LE wearable and exchanges fixed
 * 20-byte command packets with it. Replies are relayed to one registered IServiceCallback. Binder
 * calls mostly build a packet and queue it in cmdList through sendPacket or writeBleCmd. A
 * background thread running processCmdRunnable drains that queue into the write characteristic
 * once the GATT services are initialised. GATT callbacks turn link and discovery events into local
 * broadcasts, which bleReceiver handles on the main thread: discovery leads to handleGattServices,
 * initCharacteristics, notifyConnectState(2) and authDevice, while notifications are hex-formatted
 * and parsed by handleCommand. Reconnects, discovery and scanning run through delayed Handler
 * posts whose runnables are kept in fields so each new post can cancel the previous one, and SDK
 * and device authorisation results are cached through PrefUtil.
 */
package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import ble.AppListItem;
import ble.BleConstants;
import ble.BleFlags;
import ble.BleRecord;
import com.meltelio.sdk.ble.keepfit.aidl.AlarmInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.ContactInfo;
import com.meltelio.sdk.ble.keepfit.aidl.ContactInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfo;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfo;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.Weather;
import common.IntentKeys;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;
import upgrade.UpgradeActions;
import util.AdvParser;
import util.ByteFormat;
import util.ByteUtil2;
import util.ConfigReader;
import util.CrcUtil;
import util.HttpUtil2;
import util.PrefUtil;

public class BluetoothLeService extends Service {

    /**
     * Success code shared by several paths. authResult and defaultResult start at it, and
     * connectBt, scanDevice and setOption act only while authResult equals it. The HTTP callbacks
     * compare status codes against the same value 200, written there as a literal or HTTP_OK.
     */
    private static final int DEFAULT_CODE = 200;
    private static final String TAG = "BluetoothLeService";
    /**
     * 缓存--【appid参数】的sp key
     */
    private static final String APP_ID = "DEVICE_APP_ID";
    /**
     * 缓存--【mac地址】的sp key
     */
    private static final String DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * 缓存--【sdk缓存字段】的sp key
     */
    private static final String SDK_VALIDATETIME = "SDK_TIME";
    /**
     * Preference key for how many hours a successful validate_sdk result stays reusable.
     * registerCallback reads it with a default of 24, and a validate_sdk response carrying
     * body.expire overwrites it.
     */
    private static final String SDK_EXPIRE = "SDK_EXPIRE";
    /**
     * Preference keys for the cached dial JSON and for its expiry. The expiry is an absolute time
     * in epoch seconds, written by callbackTask and read by getDialServerInfo2, which spells the
     * same keys out as literal strings.
     */
    private static final String DIAL_INFO_JSON = "DIALMARKET_JSON";
    private static final String DIAL_INFO_EXPIRE = "DIALMARKET_EXPIRE_TIMESTAMP";
    /**
     * Version name and build number reported as sdk_version and sdk_build in the validate_sdk
     * request body.
     */
    private static final String SDK_VERSION = "2.5.2";
    private static final int SDK_BUILD = 140;

    /**
     * Static, so every instance in the process shares it. reconnectFromDisconnect reads it to
     * choose between reconnecting the same GATT object after a pause and posting a delayed
     * reconnectDevice. It is set back to 0 after every disconnect or close.
     */
    private static int connectStatus;
    /**
     * Records the last non-zero status that onServicesDiscovered received.
     */
    private static int serviceDiscoveryStatus;
    /**
     * Static main-looper handlers, each paired with the runnable last posted on it, so that a
     * later post can cancel the earlier one with removeCallbacks. initHandlers creates each
     * handler once and reuses it for the life of the process.
     */
    private static Handler discoveryHandler;
    private static Runnable discoveryRunnable;
    private static Handler reconnectDeviceHandler;
    private static Runnable reconnectDeviceRunnable;
    private static Handler discoveryDelayHandler;
    private static Runnable discoveryDelayRunnable;
    private String appSecret;
    /**
     * Last packet handed to writeData, kept so onSessionTimeout can log which command ran out of
     * time.
     */
    private byte[] lastCommand;
    /**
     * Millisecond timestamp of the last send or other activity. processCmdRunnable measures its 5
     * s write and session timeouts and its 10 s sync-mode timeout from it. onSessionTimeout and
     * service discovery reset it.
     */
    private long lastActivityTime;
    private BleClientOption clientOption;
    /**
     * Default time-zone offset in milliseconds, refreshed whenever a time is sent. Outgoing times
     * add it, and incoming timestamps subtract timeOffset / 1000 seconds. At UTC+8 it is 28800000,
     * so a device value of 1000028800 s reads back as 1000000000 s.
     */
    private int timeOffset;
    private int connectMode;
    private int dialIndex;
    /**
     * Address to connect to. connectBt and the connect methods set it, and onCreate restores it
     * from preferences. closeConnection and disconnectBt(true) clear it, which leaves
     * reconnectDevice nothing to connect to.
     */
    private String deviceAddress;
    private String deviceName;
    private Runnable scanRunnable;
    private Runnable connectRunnable;
    /**
     * Single client callback. registerCallback replaces any earlier one, and unregisterCallback
     * clears it whatever argument it is given.
     */
    protected IServiceCallback serviceCallback;
    /**
     * Vendor id read from the config file by registerCallback and sent in both the validate_sdk
     * and the gear_auth request bodies.
     */
    protected String vendorId;
    private String appId;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt bluetoothGatt = null;
    /**
     * Turns on file output in logDebug, logInfo, logWarn and logError; logcat output does not
     * depend on it.
     */
    private boolean fileLogEnabled = false;
    private Thread workerThread = null;
    /**
     * Start of the history sync window. syncHistoryDataRunnableOnce sends it as the start time and
     * skips the request when it is less than two whole minutes old.
     */
    private long lastActionTime = 0L;
    /**
     * Scan state asked for by the last scanLeDevice call. It is compared first, so a repeated
     * request returns early, and rescanRunnable flips it to force a restart.
     */
    public boolean scanEnabled = false;
    /**
     * Set together with lastDisconnectTime when a disconnect starts. processStateChangingRunnable
     * clears it once more than 2 s have passed and reports connectStatus again.
     */
    private boolean disconnecting = false;
    private long lastDisconnectTime = 0L;
    /**
     * When true, a disconnected state callback closes the GATT through closeConnection instead of
     * reconnecting. closeConnection, disconnectBt(true) and onDestroy set it; connectBt and a
     * successful handleGattServices clear it.
     */
    private boolean userDisconnected = false;
    /**
     * Set by connectBt and cleared by the connected state callback. While it is set, the delayed
     * reconnect in reconnectFromDisconnect calls reconnectDevice(false), that is connectManual,
     * instead of connectAuto.
     */
    private boolean connectRequested = false;
    private final int maxPacketSize;
    private Handler handler;
    private int authFlag;
    private final IRemoteService.Stub binder;
    /**
     * One reusable runnable that fetches the dial JSON. withArgs stores the firmware version that
     * run formats into the request URL.
     */
    private final ArgRunnable callbackTask;
    /**
     * SDK authorisation result. It is 200 until validate_sdk answers, then the errcode of the last
     * HTTP 200 response. It is returned by the binder entry points that check it and forwarded in
     * onAuthSdkResult and onAuthDeviceResult.
     */
    private int authResult;
    /**
     * isRemoteServiceReady lets a call through while this is 0, whatever defaultResult holds.
     */
    private int bytesReceived;
    /**
     * Return value of the command helpers, and the second value that isRemoteServiceReady checks.
     */
    private int defaultResult;
    private boolean needReconnectDevice;
    private boolean needScanDevice;
    /**
     * True between startLeScan and stopLeScan. scanLeDevice stops a running scan and cancels its
     * two timers before applying a new request.
     */
    private boolean leScanRunning;
    private int dialStyle;
    private int gender;
    private int age;
    private int mtuSize;
    private boolean silenceMode;
    private boolean bConnectWhenBleOpen;
    /**
     * Weather entries and alarms supplied through setOption. sendWeather2 and sendAlarms send
     * whatever these hold at the time of the call.
     */
    private List<Weather> weatherList;
    private List<AlarmInfoItem> alarmList;
    private boolean wakeLockHeld;
    private PowerManager.WakeLock wakeLock;
    /**
     * Last newState seen by onConnectionStateChange. -1 means none, so the next callback is never
     * dropped as a repeat. connectBt and the adapter's STATE_OFF reset it to -1.
     */
    private int lastConnectionState;
    /**
     * True while a discovery runnable has been posted and has not yet run. The connected callback
     * posts a new one only when this is false.
     */
    private boolean discoveryRunning;
    private final BluetoothGattCallback gattCallback;
    /**
     * Maps a characteristic UUID string to the service that holds it. handleGattServices adds the
     * write characteristic and each background UUID, and writeData and writeCharacteristic2 look
     * the service up by the characteristic's UUID.
     */
    private HashMap<String, BluetoothGattService> gattServiceMap;
    private final Runnable connectTimeoutRunnable;
    /**
     * GATT clients opened by connectManual and connectAuto. Each new connect closes and clears the
     * earlier ones before it calls connectGatt.
     */
    private final ArrayList<BluetoothGatt> gattList;
    /**
     * Extra characteristic UUIDs whose notifications initCharacteristics enables after READ_UUID.
     * They are set through setUuid.
     */
    private String[] characteristicUuids;
    /**
     * UUIDs that handleGattServices registers in gattServiceMap, so writeCharacteristic2 can write
     * them directly. They are set through setUuid.
     */
    private String[] backgroundUuids;
    /**
     * When true, characteristic changes skip the local broadcast, so handleCommand sees nothing,
     * while the raw bytes still reach the client callback.
     */
    private boolean isDfuMode;
    /**
     * While true, processCmdRunnable discards every dequeued command whose first byte is not 0xa3,
     * and it uses a 10 s session timeout instead of 5 s.
     */
    private boolean inSyncMode;
    /**
     * Gate for the command loop. writeData clears it for the length of a write, and a command that
     * waits for a session reply leaves it false. onNotificationsEnabled, onSessionTimeout and the
     * end of the next writeData set it true again.
     */
    private boolean readyForCommand;
    private final List<byte[]> cmdList;
    private boolean bAutoReconnect;
    Runnable processStateChangingRunnable;
    /**
     * Set by the delayed init runnable after discovery. processCmdRunnable only sleeps while it is
     * false. The connected callback and a failed discovery reset it.
     */
    private boolean bInitGattServices;
    /**
     * Tells the disconnected callback whether to schedule reconnectDevice itself. It starts true,
     * is cleared once services are initialised, and is set again by disconnect statuses 19 and 8.
     */
    private boolean bNeedReconnectWhenStart;
    private final BroadcastReceiver bleReceiver;
    /**
     * Last transfer progress reported, so a repeated value from UpgradeActions.ACTION_PROGRESS is
     * not sent twice.
     */
    private int otaProgress;
    private ArrayList<BleRecord> bleRecords;
    /**
     * Sequence id of the last notification passed to handleNotification. A later call with the
     * same non-empty id returns false without sending anything.
     */
    private String lastResponse;
    private final BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Counts rescans started by rescanRunnable. stopScanRunnable reconnects only after at least
     * one rescan, and scanDevice resets the count to 0.
     */
    private int reconnectCount;
    private boolean isScanning;
    /**
     * Scan mode passed to ScanSettings on API 21 and later; the initial 2 is
     * SCAN_MODE_LOW_LATENCY. setScanMode changes it for the next scan start.
     */
    private int scanMode;
    private boolean bConnectingTimeOut;
    /**
     * Loop condition of processCmdRunnable; onDestroy clears it so the command thread ends.
     */
    private boolean processCmdRunning;
    private int discoveryRetry;
    Runnable processCmdRunnable;
    private boolean syncRequested;
    private int durationFixed;
    private int reachFixed;
    private int killFixed;
    /**
     * Runs on a new thread for each setSyncHistoryData(true) call and queues one history request
     * that starts at lastActionTime.
     */
    private final Runnable syncHistoryDataRunnableOnce;
    private boolean otaStarted;
    /**
     * Firmware transfer helper. bleReceiver forwards OTA events to it, the 0C reply hands it the
     * device and product code, and startFileOta2 replaces it with a fresh instance.
     */
    private Ota ota;
    /**
     * Delay in milliseconds before the debounced end-of-data callbacks fire. A later packet inside
     * this window cancels the pending callback and replaces it.
     */
    private int handlerDelay;
    /**
     * Handler for the debounced end-of-data tasks. It is created in the constructor, so it runs on
     * the looper of the thread that builds the service.
     */
    private Handler delayHandler;
    /**
     * Connection state shared by all instances: 0 means disconnected, 1 connecting, and any other
     * value connected. notifyConnectState writes it, isDeviceConnected and isConnectingOrConnected
     * read it, and writeBleCmd drops packets unless it counts as connected.
     */
    private static int connectState = 0;
    private BluetoothManager bluetoothManager = null;
    /**
     * False from the moment writeData starts a characteristic write until onCharacteristicWrite, a
     * timeout or an exception in the loop sets it true.
     */
    private boolean writeCompleted = true;
    /**
     * Body values copied from the user profile in setOption2. sendUserInfo packs each into one
     * byte, so values above 255 wrap.
     */
    private int height;
    private int weight;
    private int stepIndex;
    /**
     * Posted 15 s after a scan starts; it restarts the scan and counts the attempt.
     */
    private Runnable rescanRunnable;

    /**
     * Packet that finishBinTransfer broadcasts and may put back at the head of the queue.
     */
    private byte[] binDataCmd;
    /**
     * Main-looper handler on which resetReconnectState cancels connectTimeoutRunnable.
     */
    private Handler connectTimeoutHandler;
    private ScanCallback scanCallback;
    protected String clientTag;
    /**
     * Thread that runs processCmdRunnable, started once in onCreate.
     */
    private Thread serviceThread = null;
    private Thread syncHistoryThread = null;
    private long lastSendTime = 0L;
    public boolean bBusy = false;
    private int retryCount;
    private int pendingCmdCount;
    private int sentCmdCount;
    /**
     * Device settings copied from the device profile in setOption2 and packed into the 0x1B packet
     * by sendDeviceInfo.
     */
    private boolean bRotateWrist;
    private boolean bMisCallVibrate;
    private boolean bNoDisturbMode;
    private int lcdLight;
    private int sitAlertInterval;
    private int sitAlertNumber;
    private boolean bCallShowNOT;
    private boolean bShowVideo;
    private boolean bIsReconnecting;
    private boolean historySyncRequested;
    private boolean bBleCmdSessionCompleted;
    private boolean bIsClose;
    /**
     * While false, finishBinTransfer puts binDataCmd back at the head of the queue; each call
     * resets it to false.
     */
    private boolean bBinTransferDone;

    /**
     * Posted 10 s after a scan starts. It stops the scan and, when discoveryPending is set,
     * reconnects.
     */
    private Runnable stopScanRunnable;
    /**
     * Notification records added by handleNotification. The id of the last one seeds
     * nextSequenceNumber.
     */
    private ArrayList<AppListItem> commandQueue;
    /**
     * When set, a scan result from the stored address triggers reconnectDevice(false), and
     * stopScanRunnable reconnects at the end of a scan cycle.
     */
    private boolean discoveryPending;
    private int attemptCount;
    private int maxAttempts;

    private byte[] binData;
    private int stride;
    private String savedText;
    /**
     * Characteristics of every discovered service, one list per service. handleGattServices
     * rebuilds it and enableNotifyByUuid searches it.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicLists = new ArrayList<>();
    private long lastTime = 0L;
    private boolean connecting;
    private boolean enableVibrate;
    private boolean enableQuiet;
    private int brightness;
    private boolean enableCalling;
    private boolean enableShortVideo;
    private boolean cmdPending;
    /**
     * Progress of a multi-packet heart-detail transfer from the 16 reply. The F0 packet gives the
     * total and the AA packet the start and count; each A0 packet compares them to detect the end.
     */
    private int heartDataTotal, heartDataStart, heartDataCount;
    /**
     * Packet count of the last notification sent by handleNotification. A 12 reply whose packet
     * index equals it reports success.
     */
    private int expectedSequence;
    /**
     * Set by requestOtaInfo. The next 0C device-info reply stores the product code, hands the
     * device to ota and clears it.
     */
    private boolean inOtaMode;

    /**
     * ms 转 s设定值
     */
    private static final int MILLS_PER_SEC = 1000;

    /**
     * cmd length
     */
    private static final int CMD_LENGTH = 20;

    /**
     * Format string for the result line that setCharacteristicNotification logs.
     */
    private static final String LOG_FORMAT = "setCharacteristicNotification [%s] enable [%s] result [%s]";

    /**
     * 日数据同步结束回调
     */
    private Runnable dayDataRunnable;
    private Runnable pendingRunnable;
    /**
     * Stored by setUuids from its third argument.
     */
    private boolean bondRequested;

    // 运动总和延迟回调执行的任务
    private Runnable notifyTask;
    /**
     * Pending debounced tasks for the sport-data end callback and the temperature end callback,
     * kept so the next packet can cancel them.
     */
    private Runnable dayDataEndTask;
    private static int bleMode;
    private static Runnable delayRunnable;
    private int batteryLevel;
    private int stepGoal;
    private int stepUnit;
    private int language;
    private int deviceFunction;
    private boolean eyeProtector;
    private boolean autoScreenLock;
    private boolean liftScreenOn;
    private int heartInterval;
    private int notificationMask;
    private int quickSwitch;
    private boolean callRemindEnabled;
    private boolean vibrateWithMelody;// 闹钟列表
    private boolean synchronizing;
    private boolean bleInitialized;
    private boolean isNotificationEnabled;
    private boolean isConnectNotifying;
    Runnable writeRunnable;
    private int currentPacketIndex;
    private int scanSequence;
    private String mac2;
    private int totalPackets;
    private boolean isTransferring;
    private boolean hasReceivedOta;
    private boolean otaInProgress;
    private int totalLength;
    private int packetCount;

    /**
     * Runnable that captures string arguments through withArgs and returns itself. Building the
     * task, binding its arguments and posting or starting it can then be written as one
     * expression.
     */
    public interface ArgRunnable extends Runnable {
        ArgRunnable withArgs(String... args);
    }

    /**
     * Builds the binder, the GATT callback, the receiver and the worker runnables as anonymous
     * classes bound to this instance. Bluetooth, the receiver registration and the command thread
     * are started in onCreate, not here.
     */
    public BluetoothLeService() {
        maxPacketSize = 1;
        handler = null;
        authFlag = 0;
        // Binder handed to every client by onBind. Most methods delegate to a private helper that
        // queues a packet and returns defaultResult. The state they touch is shared with the
        // main-thread receiver and the command thread.
        binder = new IRemoteService.Stub() {
            // Forgets the device for good. The persisted address is emptied, so the
            // reconnectDevice in a later onCreate finds an empty address and connectAuto returns
            // early. userDisconnected is set before closeGatt so no reconnect is scheduled.
            @Override
            public void closeConnection() {
                logInfoSafely(TAG, "closeConnection");
                deviceName = null;
                deviceAddress = null;
                PrefUtil.put(DEVICE_ADDRESS, "");
                userDisconnected = true;
                closeGatt();
            }

            // Starts a connection only while authResult is 200 and returns authResult either way.
            // lastConnectionState is reset so the first state callback of the new link is not
            // dropped as a repeat. reconnectDevice ignores the request while a link is connecting
            // or connected.
            @Override
            public int connectBt(String line, String adress) {
                logInfoSafely(TAG, "connectBt " + adress);
                userDisconnected = false;
                lastConnectionState = -1;
                if (authResult == DEFAULT_CODE) {
                    deviceName = line;
                    deviceAddress = adress;
                    PrefUtil.put(DEVICE_ADDRESS, deviceAddress);
                    connectRequested = true;
                    reconnectDevice(true);
                } else {
                    Log.e(TAG, "called connect error:" + authResult);
                }
                return authResult;
            }

            // With s true the device is also forgotten, and userDisconnected makes the later
            // disconnected callback close the GATT. With s false the address is kept and
            // userDisconnected is false, so that callback takes the reconnect path instead.
            @Override
            public void disconnectBt(boolean s) {
                logInfoSafely(TAG, "disconnectBt " + s);
                if (s) {
                    deviceName = null;
                    deviceAddress = null;
                    PrefUtil.put(DEVICE_ADDRESS, "");
                }
                userDisconnected = s;
                disconnectGatt();
            }

            @Override
            public int editDeviceDialCustom(int i, int j, int k, int l) {
                return sendDialCustom(i, j, k, l);
            }

            @Override
            public int getBandFunction() {
                return getBandFunction2();
            }

            // Returns the last stored address, which stays set while disconnected unless
            // closeConnection or disconnectBt(true) cleared it; it is not proof of a live link.
            @Override
            public String getConnectedDevice() {
                return deviceAddress;
            }

            @Override
            public int getCurSportData() {
                return getCurSportData2();
            }

            @Override
            public int getDataByDay(int day, int type) {
                return sendDayDataRequest(day, type);
            }

            @Override
            public int getDeviceBatery() {
                return getDeviceBattery();
            }

            @Override
            public int getDeviceCode() {
                return getDeviceCode2();
            }

            @Override
            public int getDeviceDial() {
                return getDeviceDial2();
            }

            @Override
            public int getDeviceDialCustom() {
                return getDeviceDialCustom2();
            }

            @Override
            public int getDeviceInfo() {
                return getDeviceInfo2();
            }

            @Override
            public int getDeviceRssi() {
                return getDeviceRssi2();
            }

            @Override
            public int getDialServerInfo(String fw) {
                return getDialServerInfo2(fw);
            }

            @Override
            public int getEcgHistory(int index) {
                return getEcgData(index);
            }

            @Override
            public int getEqInfo() {
                return getEqInfo2();
            }

            @Override
            public int getMultipleSportData(int day) {
                return requestMultipleSportDataByDay(day);
            }

            @Override
            public int getOtaInfo(boolean forceUpdate) {
                return requestOtaInfo(forceUpdate);
            }

            // Reports the cached authResult; no request is made.
            @Override
            public int isAuthrize() {
                return authResult;
            }

            // True for any connect state other than 0 and 1, which includes the state 2 set once
            // services are initialised.
            @Override
            public boolean isConnectBt() {
                return isDeviceConnected();
            }

            // Changes the static IntentKeys log paths used by every file write. A null or empty
            // argument keeps the previous value, and the result is always 1.
            @Override
            public int openSDKLog(boolean isDebug, String filePath, String fileName) {
                fileLogEnabled = isDebug;
                if (null != filePath && !filePath.isEmpty()) IntentKeys.logDir = filePath;
                if (null != fileName && !fileName.isEmpty()) IntentKeys.logFile = fileName;
                return 1;
            }

            // Registers the callback, then either repeats the cached result or validates the SDK
            // again. The cached authResult is reused while the last successful validation is
            // younger than the expiry window. Otherwise a validate_sdk request is posted and the
            // answer arrives later in onResponse. Example: validated 10 h ago with the default 24
            // h window, the cached result is reported at once.
            @Override
            public void registerCallback(IServiceCallback iServiceCallback) throws RemoteException {
                logWarnSafely(TAG, "registerCallback 2.5.2");
                serviceCallback = iServiceCallback;
                long validateTime = (long) PrefUtil.get(SDK_VALIDATETIME, (long) 0);
                int expireHours = (int) PrefUtil.get(SDK_EXPIRE, (int) 24);
                long interval = System.currentTimeMillis() - validateTime;
                // The window is expireHours times 3600000 computed in int, which stays exact only
                // up to 596 hours.
                if (interval < expireHours * 60 * 60 * 1000) {
                    IServiceCallback i = BluetoothLeService.this.serviceCallback;
                    if (null != i) i.onAuthSdkResult(authResult);
                } else {
                    // Vendor id, app id and secret come from the config file on every
                    // revalidation; a missing key leaves the field null and the request body
                    // carries that null.
                    ConfigReader appInfo = new ConfigReader(BluetoothLeService.this);
                    HashMap<String, String> map = appInfo.read("JySDK.xml");
                    vendorId = map.get("vid");
                    appId = map.get("appid");
                    appSecret = map.get("secret");
                    String appName = "";
                    String appVersion = "";
                    int appBuild = 0;
                    // A failed label lookup only leaves appName empty; the request is still sent.
                    try {
                        //获取app name
                        appName = appName + getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).loadLabel(getPackageManager());
                        logWarnSafely(TAG, "registerCallback return package name: " + appName);
                    } catch (Exception e) {
                        logWarnSafely(TAG, "exception: " + e.getMessage());
                    }
                    // versionCode and versionName of the host app are sent as app_build and
                    // app_version. A lookup failure keeps 0 and the empty string.
                    try {
                        //获取app version
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        appBuild = packageInfo.versionCode;
                        appVersion = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        logWarnSafely(TAG, "exception: " + e.getMessage());
                    }
                    // Request envelope: action, a millisecond seq_id, the protocol version, and a
                    // body that identifies the app, the phone and this SDK build.
                    JSONObject mJsonParam = new JSONObject();
                    try {
                        mJsonParam.put("action_cmd", "validate_sdk");
                        mJsonParam.put("seq_id", String.valueOf(System.currentTimeMillis()));
                        mJsonParam.put("version", ByteFormat.getVersion());
                        JSONObject body = new JSONObject();
                        body.put("appid", appId);
                        body.put("secret", appSecret);
                        body.put("vid", vendorId);
                        body.put("phone_id", ByteFormat.getPhoneId(BluetoothLeService.this));
                        body.put("phone_name", ByteFormat.getPhoneName());
                        body.put("package_name", getPackageName());
                        body.put("app_name", appName);
                        body.put("app_version", appVersion);
                        body.put("app_build", appBuild);
                        body.put("sdk_version", SDK_VERSION);
                        body.put("sdk_build", SDK_BUILD);
                        mJsonParam.put("body", body);
                    } catch (JSONException e) {
                        logWarnSafely(TAG, "exception: " + e.getMessage());
                    }

                    String url = map.get("sdk_url");
                    logWarnSafely(TAG, "validate_sdk url " + url);
                    // The request carries the app secret, so it is masked before logging
                    String request = mJsonParam.toString();
                    if (appSecret != null && !appSecret.isEmpty()) {
                        request = request.replace(appSecret, "***");
                    }
                    logWarnSafely(TAG, "validate_sdk req " + request);
                    // The answer arrives asynchronously on HttpUtil2's callback. Only an HTTP 200
                    // reply is parsed, and its errcode becomes authResult.
                    HttpUtil2.post(url, mJsonParam, new HttpUtil2.HttpCallback() {
                        @Override
                        public void onResponse(int statusCode, String response) {
                            logWarnSafely(TAG, "validate_sdk " + statusCode + " " + response);
                            try {
                                if (statusCode == HttpURLConnection.HTTP_OK) {
                                    JSONObject resJson = new JSONObject(response);
                                    authResult = resJson.getInt("errcode");
                                    // Only errcode 200 records the validation time, and an
                                    // optional body.expire changes the window; any other errcode
                                    // is stored and reported but leaves the previous validation
                                    // time, so the next registerCallback tries again.
                                    if (authResult == DEFAULT_CODE) {
                                        PrefUtil.put(SDK_VALIDATETIME, System.currentTimeMillis());
                                        JSONObject body = resJson.getJSONObject("body");
                                        if (body.has("expire"))
                                            PrefUtil.put(SDK_EXPIRE, body.getInt("expire"));
                                    }
                                    IServiceCallback i = BluetoothLeService.this.serviceCallback;
                                    if (null != i) i.onAuthSdkResult(authResult);
                                } else {
                                    IServiceCallback i = BluetoothLeService.this.serviceCallback;
                                    if (null != i) i.onAuthSdkResult(statusCode);
                                }
                            } catch (Exception e) {
                                logWarnSafely(TAG, "exception: " + e.getMessage());
                            }
                        }
                    });
                }
            }

            // Starts or stops scanning only while authResult is 200, and resets the rescan counter
            // that stopScanRunnable checks.
            @Override
            public int scanDevice(boolean scan) {
                logInfoSafely(TAG, "called RemoteService scanDevice");
                if (authResult == DEFAULT_CODE) {
                    scanLeDevice(scan);
                    reconnectCount = 0;
                } else {
                    Log.e(TAG, "called scanDevice error:" + authResult);
                }
                return authResult;
            }

            @Override
            public int sendPhoneCallState(int state, int duration, int id, int contact) {
                return sendPhoneCallState2(state, duration, id, contact);
            }

            @Override
            public int sendPhoneVolume(int volume, int duration, int effect, int ring) {
                return sendPhoneVolume2(volume, duration, effect, ring);
            }

            @Override
            public int sendVibrationSignal(int type) {
                return sendVibrationSignal2(type);
            }

            @Override
            public int sendWeather() {
                return sendWeather2();
            }

            @Override
            public int setAlarm() {
                return sendAlarms();
            }

            @Override
            public int setAntiLost(boolean enable) {
                return setIdleTime2(enable);
            }

            @Override
            public int setAppId(String appId) {
                PrefUtil.put(APP_ID, appId);
                return setAppId2(appId);
            }

            @Override
            public int setAutoHeartMode(boolean enable, int interval, int bpInterval, int oxInterval, int steps, int calories, int distance) {
                return sendAutoHeartMode(enable, interval, bpInterval, oxInterval, steps, calories, distance);
            }

            @Override
            public int setBPAdjust(int dbp, int sbp) {
                return setBpAdjust(dbp, sbp);
            }

            @Override
            public int setBindedInfo(int bindedCode, int r, int g) {
                return setDeviceCode2(bindedCode, r, g);
            }

            @Override
            public int setBloodOxygenMode(boolean s) {
                return setIdleTime3(s);
            }

            @Override
            public int setBloodPressureMode(boolean s) {
                return sendIdleFlag(s);
            }

            @Override
            public int setChatgptContent(int length, String bytesData) {
                return sendChatgptContent(length, bytesData);
            }

            @Override
            public int setContactCrc(String crc) {
                return setContactCrc2(crc);
            }

            @Override
            public int setContactInfo(ContactInfo info) {
                return sendContactInfo(info);
            }

            @Override
            public int setDeviceCode(byte[] code) {
                return sendDeviceCode(code);
            }

            @Override
            public int setDeviceDialState(int state) {
                return setDeviceDialState2(state);
            }

            @Override
            public int setDeviceHeartRateArea(boolean prompt, int r, int g) {
                return sendHeartRateArea(prompt, r, g);
            }

            @Override
            public int setDeviceInfo() {
                return sendDeviceInfo();
            }

            @Override
            public int setDeviceMode(int state) {
                return setDeviceMode2(state);
            }

            @Override
            public int setDeviceName(String name) {
                return setDeviceName2(name);
            }

            @Override
            public int setDeviceTime() {
                return sendDeviceTime();
            }

            @Override
            public int setDeviceWallpaperState(int state) {
                return setDeviceWallpaperState2(state);
            }

            @Override
            public int setECardInfoContent(ECardInfo info) {
                return sendECardInfo(info);
            }

            @Override
            public int setECardInfoCrc(ECardInfo info) {
                return setECardInfoCrc2(info);
            }

            @Override
            public int setEcgMode(boolean s, int index) {
                return sendEcgMode(s, index);
            }

            @Override
            public int setEqInfo2(int index, int len, int count, int[] sn) {
                return setEqInfo(index, len, count, sn);
            }

            @Override
            public int setFemaleReminder(boolean flag, int r, int g, int b, int start, int end) {
                return sendFemaleReminder(flag, r, g, b, start, end);
            }

            @Override
            public int setGoalStep(int goalStep) {
                return setGoal(goalStep);
            }

            @Override
            public int setHeartRateMode(boolean switchFlag, int uploadFlag, int mode) {
                return setHeartRateMode2(switchFlag, uploadFlag, mode);
            }

            @Override
            public int setHourFormat(int flag) {
                return setHourFormat2(flag);
            }

            @Override
            public int setIdleTime(int r, int g, int b, int start, int end) {
                return sendIdleTime(r, g, b, start, end);
            }

            @Override
            public int setLanguage() {
                return sendLanguage();
            }

            @Override
            public boolean setNotify(String serviceUUID, int value1, String code1, String code2) {
                return handleNotification(serviceUUID, value1, code1, code2);
            }

            // Checks authResult here and again inside setOption2; with any other result nothing is
            // stored.
            @Override
            public int setOption(BleClientOption option) {
                if (authResult == DEFAULT_CODE) {
                    setOption2(option);
                } else {
                    Log.e(TAG, "called setOption error:" + authResult);
                }
                return authResult;
            }

            @Override
            public int setPhoneMac(String mac) {
                return setPhoneMac2(mac);
            }

            @Override
            public int setPhontMode(boolean s) {
                return setPhoneMode(s);
            }

            @Override
            public int setReminder(int type, int r, int g, int b, int start, int end, int p) {
                return sendReminder(type, r, g, b, start, end, p);
            }

            @Override
            public int setReminderText(int length, String bytesData) {
                return setReminderText2(length, bytesData);
            }

            // Only stores the mode. startLeScan reads it, so it takes effect at the next scan
            // start.
            @Override
            public int setScanMode(int scamMode) {
                BluetoothLeService.this.scanMode = scamMode;
                return authResult;
            }

            @Override
            public int setSleepTime(int r, int g, int b, int start1, int end1, int start2, int end2, int start3) {
                return sendSleepTime(r, g, b, start1, end1, start2, end2, start3);
            }

            @Override
            public int setSmsRspInfoContent(SmsRspInfo info) {
                return sendSmsRspInfo(info);
            }

            @Override
            public int setSmsRspInfoCrc(SmsRspInfo info) {
                return setSmsRspInfoCrc2(info);
            }

            @Override
            public int setSmsRspSendAck(int state) {
                return setCommandFlag(state);
            }

            @Override
            public int setTemperatureMode(boolean enable) {
                return setTemperatureMode2(enable);
            }

            @Override
            public int setUserInfo() {
                return sendUserInfo();
            }

            @Override
            public int setUuid(String[] uuid, String[] background, boolean init) {
                return setUuids(uuid, background, init);
            }

            @Override
            public int startFactoryTestMode(boolean start) {
                return startFactoryTestMode2(start);
            }

            @Override
            public int startFileOta(int type, String path) {
                return startFileOta2(type, path);
            }

            // Forwards its arguments positionally through requestChatgptReply to
            // ota.translateBmpToBin. The parameter lists of the three methods differ in order, so
            // check each position when changing any of them.
            @Override
            public String translateBmpToBin(String url, String urlText, String urlVoice, int hour, int minute, int width, int height, int imageWidth, int imageHeight, int textWidth, int textHeight, int textMaxNum, int voiceWidth, int voiceHeight, int voiceType, int voiceLength) {
                return requestChatgptReply(url, urlText, urlVoice, hour, minute, width, height, imageHeight, textWidth, imageWidth, textHeight, textMaxNum, voiceWidth, voiceHeight, voiceType, voiceLength);
            }

            // Clears the callback whatever argument is passed.
            @Override
            public void unregisterCallback(IServiceCallback paramICallBack) {
                logWarnSafely(TAG, "unregisterCallback");
                serviceCallback = null;
            }

            @Override
            public int writeCharacteristic(String serviceUUID, byte[] data) {
                return writeCharacteristic2(serviceUUID, data);
            }
        };
        // Fetches the dial catalogue for one firmware version and caches it.
        callbackTask = new ArgRunnable() {
            String firmwareVersion;

            @Override
            public ArgRunnable withArgs(String... args) {
                this.firmwareVersion = args[0];
                return this;
            }

            @Override
            public void run() {
                // The config's dial_url is a format string into which the firmware version set by
                // withArgs is substituted; the request body is an empty JSON object.
                logInfoSafely(TAG, "checkDialServerInfoRunnable fw: " + firmwareVersion);
                JSONObject mJsonParam = new JSONObject();
                HttpUtil2.post(String.format(new ConfigReader(BluetoothLeService.this).read("JySDK.xml").get("dial_url"), firmwareVersion), mJsonParam, new HttpUtil2.HttpCallback() {

                    @Override
                    public void onResponse(int statusCode, String response) {
                        logWarnSafely(TAG, "checkDialServerInfoRunnable " + "" + ": " + statusCode);
                        try {
                            // The response's expire field, in seconds, is added to the current
                            // epoch seconds. Example: expire 3600 fetched at 1000 stores 4600, and
                            // getDialServerInfo2 serves the cached JSON until then.
                            JSONObject resJson = new JSONObject(response);
                            int expire = resJson.getInt("expire");
                            PrefUtil.put(DIAL_INFO_EXPIRE, (System.currentTimeMillis() / 1000) + expire);
                            PrefUtil.put(DIAL_INFO_JSON, response);
                            IServiceCallback i = serviceCallback;
                            if (null != i) i.onNotifyDialJsonContent(response);
                        } catch (RemoteException | JSONException e) {
                            logWarnSafely(TAG, "exception: " + e.getMessage());
                        }
                    }
                });
            }
        };
        authResult = DEFAULT_CODE;
        bytesReceived = 0;
        defaultResult = DEFAULT_CODE;
        needReconnectDevice = false;
        needScanDevice = false;
        leScanRunning = false;
        dialStyle = 0;
        gender = 0;
        age = 0;
        mtuSize = 0;
        silenceMode = false;
        bConnectWhenBleOpen = false;
        weatherList = new ArrayList<>();
        alarmList = new ArrayList<>();
        wakeLockHeld = false;
        wakeLock = null;
        lastConnectionState = -1;
        discoveryRunning = false;
        // GATT callbacks run off the main thread. Most of them either forward to the client
        // callback directly or broadcast an action that bleReceiver handles on the main thread.
        gattCallback = new BluetoothGattCallback() {
            // Each notification takes two paths: a hex-string broadcast that handleCommand parses,
            // unless isDfuMode is set, and the raw bytes sent to the client callback.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                logDebugSafely(TAG, "onCharacteristicChanged " + characteristic.getUuid());
                if (!isDfuMode) {
                    broadcastUpdate(IntentKeys.ACTION_DATA_AVAILABLE, characteristic);
                }
                if (serviceCallback != null) {
                    try {
                        String uuid = characteristic.getUuid().toString();
                        byte[] value = characteristic.getValue();
                        serviceCallback.onCharacteristicChanged(uuid, value);
                    } catch (RemoteException e) {
                        logWarnSafely(TAG, "exception: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                logInfoSafely(TAG, "onCharacteristicRead " + characteristic.getUuid() + " " + status);
            }

            // Marks the write finished whatever the status, which lets processCmdRunnable move
            // past its write timeout check.
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                logDebugSafely(TAG, "onCharacteristicWrite " + characteristic.getUuid() + " " + status);
                try {
                    IServiceCallback i = serviceCallback;
                    if (i != null) {
                        i.onCharacteristicWrite(characteristic.getUuid().toString(), characteristic.getValue(), status);
                    }
                } catch (RemoteException e) {
                    logWarnSafely(TAG, "exception: " + e.getMessage());
                }
                setWriteCompleted(true);
            }

            // Drives connect, discovery and reconnect from GATT link changes. The body is wrapped
            // in one catch, so a failure is only logged.
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                try {
                    // Android may report the same state twice; a repeat is logged and ignored so
                    // discovery or reconnect is not scheduled twice.
                    if (lastConnectionState == newState) {
                        logErrorSafely(TAG, "onConnectionStateChange same state lastConnectionState " + lastConnectionState
                                + " state " + newState);
                        return;
                    }
                    logWarnSafely(TAG, "onConnectionStateChange status " + status + " lastConnectionState " + lastConnectionState
                            + " new state " + newState);
                    lastConnectionState = newState;
                    // GATT failure: switch the adapter off and on again
                    if (status == 257) {
                        try {
                            bluetoothAdapter.disable();
                        } catch (NullPointerException e) {
                            logInfoSafely(TAG, "disable ble NullPointerException occured.");
                        } catch (Exception e) {
                            logInfoSafely(TAG, "disable ble exception occured.");
                        }
                        // Re-enables the adapter 2 s after disabling it; reconnectDeviceHandler
                        // must already exist, which initHandlers in onCreate ensures.
                        reconnectDeviceHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (bluetoothAdapter != null) {
                                    try {
                                        bluetoothAdapter.enable();
                                        logInfoSafely(TAG, "delay 2000ms for enable ble.");
                                    } catch (NullPointerException e) {
                                        logInfoSafely(TAG, "mGattCallback reconnectDeviceHandler NullPointerException occured.");
                                    } catch (Exception e) {
                                        logInfoSafely(TAG, "mGattCallback reconnectDeviceHandler exception occured.");
                                    }
                                }
                            }
                        }, 2000L);
                    }
                    // newState 2 is STATE_CONNECTED. The rescan counter and connectRequested are
                    // cleared, and the broadcast makes bleReceiver reset the reconnect flags.
                    if (newState == 2) {
                        reconnectCount = 0;
                        connectRequested = false;
                        String action = IntentKeys.ACTION_GATT_CONNECTED;
                        broadcastAction(action);
                        logInfoSafely(TAG, String.format("STATE_CONNECTED mBleState[%d]", Integer.valueOf(connectStatus)));
                        // Discovery is posted at most once per connect. Pending discovery, init
                        // and reconnect posts are cancelled first, so an older post cannot run
                        // against the new link.
                        if (!discoveryRunning) {
                            discoveryRunning = true;
                            if (discoveryHandler != null) {
                                logInfoSafely(TAG, "discoveryServicesRunnable removed 2");
                                discoveryHandler.removeCallbacks(discoveryRunnable);
                            }
                            if (discoveryDelayHandler != null) {
                                logInfoSafely(TAG, "discoveryServicesDelayRunnable removed 2");
                                discoveryDelayHandler.removeCallbacks(discoveryDelayRunnable);
                            }
                            if (reconnectDeviceHandler != null) {
                                logInfoSafely(TAG, "reconnectDeviceRunnable removed 2");
                                reconnectDeviceHandler.removeCallbacks(reconnectDeviceRunnable);
                            }
                            // Runs 1 s after connecting. It clears discoveryRunning, raises the
                            // connection priority and starts discoverServices, whose result comes
                            // back in onServicesDiscovered.
                            discoveryRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (bluetoothGatt != null) {
                                        try {
                                            discoveryRunning = false;
                                            // Priority 1 is CONNECTION_PRIORITY_HIGH; the call
                                            // needs API 21.
                                            if (Build.VERSION.SDK_INT >= 21) {
                                                bluetoothGatt.requestConnectionPriority(1);
                                            }
                                            boolean discoverServices = bluetoothGatt.discoverServices();
                                            logInfoSafely(TAG, "call discoverServices result : " + discoverServices);
                                        } catch (Exception e) {
                                            logErrorSafely(TAG, "mGattCallback discoveryServiceHandler exception occured.");
                                        }
                                    } else {
                                        logWarnSafely(TAG, "mGattCallback discoveryServiceHandler mBluetoothGatt is null.");
                                    }
                                }
                            };
                            // Keeps the command loop idle until the init runnable after discovery
                            // sets this true again.
                            bInitGattServices = false;
                            discoveryHandler.postDelayed(discoveryRunnable, 1000L);
                            logInfoSafely(TAG, "delay 1000ms for discoverServices ");
                        } else {
                            logWarnSafely(TAG, "discoveryServicesRunnable is running.");
                        }
                    } else if (newState == 0) {
                        logWarnSafely(TAG, "mUserDisconnected " + userDisconnected);
                        discoveryRunning = false;
                        if (discoveryHandler != null) {
                            logInfoSafely(TAG, "discoveryServicesRunnable removed 3");
                            discoveryHandler.removeCallbacks(discoveryRunnable);
                        }
                        if (discoveryDelayHandler != null) {
                            logInfoSafely(TAG, "discoveryServicesDelayRunnable removed 3");
                            discoveryDelayHandler.removeCallbacks(discoveryDelayRunnable);
                        }
                        // A disconnect the user asked for closes the GATT and reconnects nothing;
                        // otherwise the reconnect branch runs unless the adapter state is 10,
                        // which is STATE_OFF.
                        if (userDisconnected) {
                            closeConnection();
                        } else if (bluetoothAdapter != null && bluetoothAdapter.getState() != 10) {
                            notifyConnectState(0, false);
                            logInfoSafely(TAG, String.format("prepare reconnect bInitGattServices = " + bInitGattServices
                                    + ", bNeedReconnectWhenStart = " + bNeedReconnectWhenStart));
                            // Link terminated by the peer or timed out: start over with a fresh reconnect
                            if (status == 19 || status == 8) {
                                // Forces the reconnect below. Example: status 8 after full init
                                // sets both flags, so reconnectDevice(true) runs 5 s later. Status
                                // 0 after full init leaves bInitGattServices true and schedules
                                // nothing here.
                                bInitGattServices = false;
                                bNeedReconnectWhenStart = true;
                            }
                            if (!bInitGattServices && bNeedReconnectWhenStart) {
                                reconnectDeviceHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        reconnectDevice(true);
                                    }
                                }, 5000L);
                                logInfoSafely(TAG, "delay 5000ms for reconnect device.");
                            }
                        }
                    }
                } catch (Exception e) {
                    logWarnSafely(TAG, "exception: " + e.getMessage());
                }
            }

            // Only the descriptor write for READ_UUID's characteristic opens the command gate;
            // writes for the other notify characteristics are only logged.
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                logWarnSafely(TAG, "onDescriptorWrite " + status);
                if (descriptor.getCharacteristic().getUuid().toString().equals(BleFlags.READ_UUID)) {
                    onNotificationsEnabled();
                }
            }

            // The RSSI requested by getDeviceRssi arrives here and goes straight to the client.
            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
                try {
                    IServiceCallback i = serviceCallback;
                    if (i != null) {
                        i.onGetDeviceRssi(rssi);
                    }
                } catch (RemoteException e) {
                    logWarnSafely(TAG, "exception: " + e.getMessage());
                }
            }

            // Status 0 is GATT_SUCCESS. Either outcome is broadcast so bleReceiver handles it on
            // the main thread.
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == 0) {
                    logDebugSafely(TAG, "onServicesDiscovered " + status);
                    broadcastAction(IntentKeys.ACTION_GATT_SERVICES_DISCOVERED);
                } else {
                    serviceDiscoveryStatus = status;
                    logErrorSafely(TAG, "onServicesDiscovered " + status);
                    broadcastAction(IntentKeys.ACTION_GATT_SERVICES_DISCOVERY_FAILED);
                }
            }
        };
        gattServiceMap = new HashMap<>();
        connectTimeoutRunnable = null;
        gattList = new ArrayList<>();
        characteristicUuids = new String[0];
        backgroundUuids = new String[0];
        isDfuMode = false;
        inSyncMode = false;
        // The gate starts open; writes still wait for bInitGattServices.
        readyForCommand = true;
        // binder, HTTP and main threads add while the command loop removes: unsynchronized, two
        // adds at once kept only one of the commands
        cmdList = Collections.synchronizedList(new ArrayList<>());
        bAutoReconnect = true;
        // Watchdog loop that runs every 2 s. When a disconnect has been pending for more than 2 s,
        // it clears the flag and reports connectStatus to the client again. Nothing clears
        // running, so the loop has no exit once started.
        processStateChangingRunnable = new Runnable() {
            private boolean running = true;

            @Override
            public void run() {
                while (running) {
                    logInfoSafely(TAG, "process_state_changing_runnable: running");
                    try {
                        long currentTimeMillis = System.currentTimeMillis();
                        if (disconnecting && currentTimeMillis - lastDisconnectTime > 2000L) {
                            lastDisconnectTime = currentTimeMillis;
                            disconnecting = false;
                            logInfoSafely(TAG, "process_state_changing_runnable timeout.");
                            notifyConnectState(connectStatus, false);
                        }
                        SystemClock.sleep(2000L);
                    } catch (Exception e) {
                        logErrorSafely(TAG, "process_state_changing_runnable exception: " + e.getMessage());
                    }
                }
            }
        };
        bInitGattServices = false;
        // Starts true so the first disconnected callback before any init can schedule a reconnect.
        bNeedReconnectWhenStart = true;
        // Receives the local GATT broadcasts plus adapter, screen and OTA events. It runs on the
        // main thread, so the service-discovery and connect steps run there in order.
        bleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (IntentKeys.ACTION_GATT_CONNECTED.equals(action)) {
                    // A connected broadcast cancels the connect timeout and clears the
                    // reconnecting flags.
                    resetReconnectState();

                } else if (IntentKeys.ACTION_GATT_DISCONNECTED.equals(action)) {
                    reconnectFromDisconnect();

                } else if (IntentKeys.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                    logWarnSafely(TAG, "services discovered");
                    // New services mean a new session, so queued packets and binData are dropped
                    // and the activity clock restarts.
                    clearCmdList(true);
                    lastActivityTime = System.currentTimeMillis();
                    discoveryRunning = false;
                    if (discoveryHandler != null) {
                        logInfoSafely(TAG, "discoveryServicesRunnable removed 4");
                        discoveryHandler.removeCallbacks(discoveryRunnable);
                    }
                    if (discoveryDelayHandler != null) {
                        logInfoSafely(TAG, "discoveryServicesDelayRunnable removed 4");
                        discoveryDelayHandler.removeCallbacks(discoveryDelayRunnable);
                    }
                    // The characteristics are collected first. Init is scheduled only once per
                    // connection, and any other outcome goes through reconnectFromDisconnect.
                    if (handleGattServices(getGattServices()) && !bInitGattServices) {
                        logInfoSafely(TAG, "services discovered find useful charactistic.");
                        if (discoveryDelayHandler != null)
                            discoveryDelayHandler.removeCallbacks(discoveryDelayRunnable);
                        // Runs 500 ms after discovery. It marks services ready and enables
                        // notifications, then reports state 2, which makes writeBleCmd accept
                        // packets, and only then asks the server to authorise the device.
                        discoveryDelayRunnable = new Runnable() {

                            @Override
                            public void run() {
                                logInfoSafely(TAG, "discoveryServicesDelayRunnable running");
                                bInitGattServices = true;
                                bNeedReconnectWhenStart = false;
                                discoveryRetry = 0;
                                initCharacteristics();
                                notifyConnectState(2, false);
                                authDevice(deviceName, deviceAddress);
                            }

                        };
                        discoveryDelayHandler.postDelayed(discoveryDelayRunnable, 500L);
                        logInfoSafely(TAG, "discoveryServicesDelayRunnable will be running after 500ms");
                    } else {
                        logWarnSafely(TAG, "services discovered another error state");
                        reconnectFromDisconnect();
                    }
                } else if (IntentKeys.ACTION_GATT_SERVICES_DISCOVERY_FAILED.equals(action)) {
                    // A failed discovery clears the discovery state and pending posts; no
                    // reconnect is scheduled from here.
                    bInitGattServices = false;
                    discoveryRunning = false;
                    if (discoveryHandler != null) {
                        logInfoSafely(TAG, "discoveryServicesRunnable removed 5");
                        discoveryHandler.removeCallbacks(discoveryRunnable);
                    }
                    if (discoveryDelayHandler != null) {
                        logInfoSafely(TAG, "discoveryServicesDelayRunnable removed 5");
                        discoveryDelayHandler.removeCallbacks(discoveryDelayRunnable);
                    }
                    logWarnSafely(TAG, "restart bluetooth adapter.");

                } else if (IntentKeys.ACTION_DATA_AVAILABLE.equals(action)) {
                    // The extra is the space-separated hex string built by broadcastUpdate.
                    handleCommand(intent.getStringExtra(IntentKeys.EXTRA_DATA));

                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // STATE_ON reconnects through connectManual. STATE_OFF resets
                    // lastConnectionState so the next callback is not treated as a repeat,
                    // disconnects, and forgets the open GATT objects.
                    if (bluetoothAdapter != null) {
                        try {
                            switch (bluetoothAdapter.getState()) {
                                case BluetoothAdapter.STATE_ON:
                                    reconnectDevice(false);
                                    break;
                                case BluetoothAdapter.STATE_OFF:
                                    lastConnectionState = -1;
                                    disconnectGatt();
                                    gattList.clear();
                                    break;
                            }
                        } catch (Exception e) {
                            logWarnSafely(TAG, "onReceive exception: " + e.getMessage());
                        }
                    }

                } else if (action.equals(UpgradeActions.ACTION_PROGRESS)) {
                    // With an error extra the verify stage is reported, and PROGRESS_DONE triggers
                    // a reconnect. Otherwise transfer progress is reported only when it changes;
                    // for 40, 40, 41 two callbacks are made. A null callback throws and lands in
                    // the catch.
                    try {
                        if (intent.hasExtra("error")) {
                            int errorCode = intent.getIntExtra("error", Ota.PROGRESS_DONE);
                            serviceCallback.onGetOtaUpdate(Ota.STAGE_VERIFY, errorCode);
                            otaProgress = 0;
                            if (errorCode == Ota.PROGRESS_DONE) reconnectDevice(false);
                        } else {
                            int progress = intent.getIntExtra("progress", 0);
                            if (progress != otaProgress) {
                                serviceCallback.onGetOtaUpdate(Ota.STAGE_TRANSFER, progress);
                                otaProgress = progress;
                            }
                        }

                    } catch (Exception e) {
                        logWarnSafely(TAG, "onReceive exception: " + e.getMessage());
                    }
                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    logWarnSafely(TAG, "ACTION_SCREEN_ON");

                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    logWarnSafely(TAG, "ACTION_SCREEN_OFF");

                } else if (IntentKeys.ACTION_OTA_START.equals(action)) {
                    // OTA start and success broadcasts are handed to ota without checks.
                    ota.startUpdate();

                } else if (IntentKeys.ACTION_OTA_SUCCESS.equals(action)) {
                    ota.onOtaSuccess();
                }
            }
        };
        otaProgress = 0;
        bleRecords = new ArrayList<>();
        commandQueue = new ArrayList<>();
        lastResponse = "";
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            // Scan path for API levels below 21; results go through the same onLeScan2 as the
            // newer ScanCallback.
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                onLeScan2(device, rssi, scanRecord);
            }
        };
        reconnectCount = 0;
        isScanning = false;
        // 2 is ScanSettings.SCAN_MODE_LOW_LATENCY.
        scanMode = 2;
        bConnectingTimeOut = false;
        processCmdRunning = true;
        discoveryRetry = 0;
        // Sends queued commands one at a time and watches for write and session timeouts
        processCmdRunnable = new Runnable() {
            @Override
            public void run() {
                // Timeouts are measured from thread start until the first command is sent.
                lastActivityTime = System.currentTimeMillis();
                while (processCmdRunning) {
                    try {
                        // Nothing is sent until the init runnable after discovery has run.
                        if (!bInitGattServices) {
                            Thread.sleep(30L);
                            continue;
                        }
                        boolean isConnected = isDeviceConnected();
                        boolean writeCompleted = isWriteCompleted();
                        int size = cmdList.size();
                        long currentTimeMillis = System.currentTimeMillis();
                        // clearCmdList(false) only sets cmdPending, so packets queued before the
                        // link dropped stay in the list for the next connection.
                        if (!isConnected) {
                            clearCmdList(false);
                            Thread.sleep(30L);
                            continue;
                        }
                        if (readyForCommand) {
                            // A write still unconfirmed 5 s after the last send is treated as a
                            // session timeout, which reopens the gate.
                            if (!writeCompleted && currentTimeMillis - lastActivityTime > 5000L) {
                                logWarnSafely(TAG, "process_cmd_runnable writeCharacteristic time out.");
                                onSessionTimeout();
                                continue;
                            }
                            if (size > 0) {
                                // The head is removed before the sync-mode check, so in sync mode
                                // any command other than 0xa3 is discarded, not kept for later.
                                byte[] command = cmdList.remove(0);
                                String commandCode = Integer.toHexString(command[0] & 0xff);
                                if (inSyncMode && !commandCode.equalsIgnoreCase("a3")) {
                                    logWarnSafely(TAG, "process_cmd_runnable received cmd: " + commandCode + " in sync state ");
                                    continue;
                                }
                                boolean waitSession = requiresSessionResponse(commandCode);
                                logInfoSafely(TAG, "set cmd : " + ByteFormat.toHex(command) + ", waiting session result " + waitSession);
                                lastCommand = command;
                                lastActivityTime = currentTimeMillis;
                                int retryCount = 0;
                                // writeData is retried every 30 ms. After 100 failures, about 3 s,
                                // the packet is given up and the loop moves on.
                                while (!writeData(command)) {
                                    if (++retryCount > 100) {
                                        logWarnSafely(TAG, "writeCharacteristic failed after " + retryCount + " times retry.");
                                        break;
                                    }
                                    Thread.sleep(30L);
                                }
                                // A command that waits for a session reply closes the gate; the
                                // loop then waits for onSessionTimeout, or for
                                // onNotificationsEnabled, to open it.
                                if (waitSession) {
                                    readyForCommand = false;
                                    continue;
                                }
                                clearCmdList(false);
                                continue;
                            }
                            Thread.sleep(30L);
                            continue;
                        }
                        // While the gate is closed in sync mode, the loop waits 10 s from the last
                        // activity before forcing a timeout.
                        if (inSyncMode) {
                            if (currentTimeMillis - lastActivityTime > 10000L) {
                                logInfoSafely(TAG, "process_cmd_runnable time out check in sync mode.");
                                onSessionTimeout();
                            }
                            Thread.sleep(30L);
                            continue;
                        }
                        // Outside sync mode, a closed gate is forced open 5 s after the last
                        // activity.
                        if (currentTimeMillis - lastActivityTime > 5000L) {
                            logInfoSafely(TAG, "process_cmd_runnable : session time out.");
                            onSessionTimeout();
                        }
                        Thread.sleep(30L);
                    } catch (Exception e) {
                        // After an exception the write is marked complete so the next pass is not
                        // stuck behind the 5 s write timeout.
                        setWriteCompleted(true);
                        clearCmdList(false);
                        logErrorSafely(TAG, "process_cmd_runnable: " + e.getMessage());
                    }
                }
            }
        };
        syncRequested = false;
        durationFixed = -1;
        reachFixed = -1;
        killFixed = -1;
        // Queues one history request for everything since lastActionTime. It skips when the start
        // is less than two minutes old, sleeping 3 s and ending the sync.
        syncHistoryDataRunnableOnce = new Runnable() {
            @Override
            public void run() {
                try {
                    logWarnSafely(TAG, "sync_history_data_runnable_once");
                    Calendar calendar = Calendar.getInstance();
                    long timeInMillis = calendar.getTimeInMillis();
                    // The hour count is only logged; the skip test uses whole minutes, so a gap of
                    // 119 s gives 1 and skips while 120 s gives 2 and sends.
                    long expiredHours = (timeInMillis - lastActionTime) / 3600000L;
                    long expiredMinutes = (timeInMillis - lastActionTime) / 60000L;
                    logInfoSafely(TAG, "time expired hours: " + String.valueOf(expiredHours));
                    logInfoSafely(TAG, "time expired minutes: " + String.valueOf(expiredMinutes));
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    if (expiredMinutes <= 1L) {
                        String lastTime = format.format(new Date(lastActionTime));
                        SystemClock.sleep(3000L);
                        logInfoSafely(TAG, "writeCharacteristic : no newer data to sync at " + lastTime);
                        setSyncHistoryData(false);
                        return;
                    }
                    calendar.setTimeInMillis(lastActionTime);
                    logDebugSafely(TAG, format.format(calendar.getTime()));
                    byte[] command = new byte[20];
                    // -93 is 0xA3, the one command processCmdRunnable lets through in sync mode;
                    // byte 1 is 0x11.
                    command[0] = -93;
                    command[1] = (byte) 17;
                    timeOffset = getTimeZoneOffset(calendar.getTimeInMillis());
                    // Example at UTC+8: an instant of 1000000000 s UTC becomes 1000028800 local
                    // seconds.
                    int lastSeconds = (int) ((calendar.getTimeInMillis() + timeOffset) / 1000L);
                    logWarnSafely(TAG, "last: " + lastSeconds);
                    byte[] timestamps = ByteUtil2.intToBytes(lastSeconds);
                    // The four bytes of intToBytes go into bytes 2 to 5 in reverse order;
                    // sendDeviceTime copies them in their original order.
                    command[2] = timestamps[3];
                    command[3] = timestamps[2];
                    command[4] = timestamps[1];
                    command[5] = timestamps[0];
                    // The 20-byte packet gets its checksum from addChecksum before it is queued
                    // with sendPacket, not written straight to the gatt.
                    byte[] packet = addChecksum(command, 20);
                    sendPacket(packet);
                } catch (Exception e) {
                    logErrorSafely(TAG, "sync_history_data_runnable exception: " + e.getMessage());
                }
            }
        };
        otaStarted = false;
        // ota receives this service so it can reach the service's context and callbacks.
        ota = new Ota(this);
        handlerDelay = 2000;
        // Handler with no looper argument binds to the constructing thread's looper.
        delayHandler = new Handler();
    }

    /**
     * Actions bleReceiver understands: the service's own GATT, data and OTA broadcasts, plus
     * adapter state changes, upgrade progress and screen on and off.
     */
    private static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IntentKeys.ACTION_GATT_CONNECTED);
        intentFilter.addAction(IntentKeys.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(IntentKeys.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(IntentKeys.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(IntentKeys.ACTION_GATT_SERVICES_DISCOVERY_FAILED);
        intentFilter.addAction(IntentKeys.ACTION_OTA_START);
        intentFilter.addAction(IntentKeys.ACTION_OTA_SUCCESS);
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        intentFilter.addAction(UpgradeActions.ACTION_PROGRESS);
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        return intentFilter;
    }

    /**
     * Tears the link down and plans the next connect. It reports state 0, marks a disconnect in
     * progress for the watchdog, disconnects, and then reconnects either directly or after 5 s.
     * With no GATT object nothing is scheduled.
     */
    private void reconnectFromDisconnect() {
        logInfoSafely("BluetoothLeService", "enter reconnectFromDisconnect status = " + connectStatus);
        clearCmdList(true);
        notifyConnectState(0, true);
        lastDisconnectTime = System.currentTimeMillis();
        disconnecting = true;
        logInfoSafely("BluetoothLeService", "call disconnected");
        disconnectGatt();
        if (this.bluetoothGatt == null) {
            logWarnSafely("BluetoothLeService", "mBluetoothGatt null");
            return;
        }
        // With connectStatus 129 the same GATT object reconnects after a 5 s sleep. The sleep runs
        // on the caller's thread, which is the main thread when bleReceiver calls in.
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
            // Any earlier delayed reconnect is cancelled first so only one is pending.
            // connectRequested chooses connectManual, otherwise connectAuto, when it fires.
            reconnectDeviceRunnable = new Runnable() {
                @Override
                public void run() {
                    logInfoSafely("BluetoothLeService", "call reconnectDevice");
                    reconnectDevice(!connectRequested);
                }
            };
            reconnectDeviceHandler.postDelayed(reconnectDeviceRunnable, 5000);
            logInfoSafely("BluetoothLeService", "delay 5000 ms for reconnectDevice ");
        }
        connectStatus = 0;
    }

    /**
     * Ends a binary transfer. It broadcasts the last packet and, unless the transfer finished or
     * the packet starts with 0xc6, puts it back at the head of the queue to be sent again.
     */
    private void finishBinTransfer() {
        clearCmdList(false);
        setWriteCompleted(true);
        Intent binIntent = new Intent(IntentKeys.ACTION_BIN_DATA);
        binIntent.putExtra("bin_data", binDataCmd);
        sendBroadcast(binIntent);
        if (!bBinTransferDone && binDataCmd != null && !Integer.toHexString(binDataCmd[0] & 0xFF).equalsIgnoreCase("c6")) {
            cmdList.add(0, binDataCmd);
            logWarnSafely("BluetoothLeService", "resending 1 data " + ByteFormat.toHex(binDataCmd) + ", bBleCmdSessionCompleted " + bBleCmdSessionCompleted);
        }
        bBinTransferDone = false;
        binDataCmd = null;
    }

    /**
     * Cancels the connect timeout and clears the reconnecting and connecting flags; called before
     * every connect attempt and on every teardown.
     */
    private void resetReconnectState() {
        if (connectTimeoutHandler != null) {
            connectTimeoutHandler.removeCallbacks(connectTimeoutRunnable);
            logWarnSafely("BluetoothLeService", "resetReconnectDevice removeCallbacks connectTimeoutRunnable.");
        }
        bIsReconnecting = false;
        connecting = false;
    }

    /**
     * Releases the GATT client after reporting state 0. Afterwards bluetoothGatt is null, so
     * writes fail, getGattServices returns null, and the next connect must create a new client.
     */
    protected void closeGatt() {
        try {
            logErrorSafely("BluetoothLeService", " bluetooth gatt close");
            resetReconnectState();
            notifyConnectState(0, false);
            if (bluetoothGatt == null) {
                logWarnSafely("BluetoothLeService", " mBluetoothGatt is null");
                return;
            }
            bluetoothGatt.close();
            bluetoothGatt = null;
        } catch (Exception exception) {
            logErrorSafely("BluetoothLeService", "close exception: " + exception.getMessage());
        }
    }

    /**
     * Every client gets the same binder instance.
     */
    @Override
    public IBinder onBind(Intent iBlockPackage) {
        logWarnSafely("BluetoothLeService", "onBind");
        return binder;
    }

    /**
     * Sets up the service in order. The IntentKeys and PrefUtil init come first because logging
     * and preferences use them. Then the command thread starts and the handlers exist before
     * reconnectDevice and the GATT callbacks post to them. Finally the receiver registers and the
     * saved device reconnects automatically.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        logInfoSafely("BluetoothLeService", "onCreate 2.5.2");
        IntentKeys.init(getPackageName());
        PrefUtil.init(this);

        // The command thread is started once per instance. onDestroy stops it by clearing
        // processCmdRunning and interrupting it.
        if (serviceThread == null) {
            serviceThread = new Thread(processCmdRunnable);
            serviceThread.start();
        }

        notifyConnectState(0, false);
        initHandlers();
        int sdkVersion = Build.VERSION.SDK_INT;
        IntentFilter intentFilter = createIntentFilter();
        // The flags overload exists from API 26. Flag 4 is Context.RECEIVER_NOT_EXPORTED, so other
        // apps cannot deliver to this receiver, while system broadcasts still arrive.
        if (sdkVersion >= 26) {
            registerReceiver(bleReceiver, intentFilter, 4);
        } else {
            registerReceiver(bleReceiver, intentFilter);
        }
        handler = new Handler();
        // An empty saved address makes connectAuto return without connecting.
        deviceAddress = (String) PrefUtil.get("DEVICE_ADDRESS", "");
        reconnectDevice(true);
        if (sdkVersion >= 21) {
            // Scan results on API 21 and later feed the same onLeScan2 as the older callback;
            // batch results and failures are only logged.
            scanCallback = new ScanCallback() {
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

    /**
     * Shuts everything down. The GATT is closed first, reconnects are blocked, pending scan,
     * discovery and reconnect posts are cancelled, the command thread is stopped and the receiver
     * is unregistered.
     */
    @Override
    public void onDestroy() {
        logWarnSafely("BluetoothLeService", "onDestroy");
        historySyncRequested = false;
        silenceMode = true;
        logInfoSafely("BluetoothLeService", "user disconnect device.");
        closeGatt();
        userDisconnected = true;
        logInfoSafely("BluetoothLeService", "enter silence mode " + silenceMode + " mUserDisconnected " + userDisconnected);
        if (reconnectDeviceHandler != null) {
            reconnectDeviceHandler.removeCallbacks(reconnectDeviceRunnable);
        }
        if (handler != null) {
            handler.removeCallbacks(rescanRunnable);
            handler.removeCallbacks(stopScanRunnable);
        }
        discoveryRunning = false;
        if (discoveryHandler != null) {
            logInfoSafely("BluetoothLeService", "discoveryServicesRunnable removed 1");
            discoveryHandler.removeCallbacks(discoveryRunnable);
        }
        if (discoveryDelayHandler != null) {
            logInfoSafely("BluetoothLeService", "discoveryServicesDelayRunnable removed 1");
            discoveryDelayHandler.removeCallbacks(discoveryDelayRunnable);
        }
        resetReconnectState();
        // Clearing the flag ends the loop at its next check; the interrupt cuts short a
        // Thread.sleep in progress.
        processCmdRunning = false;
        if (serviceThread != null) {
            serviceThread.interrupt();
            serviceThread = null;
        }
        logErrorSafely("BluetoothLeService", "Ble Service-onDestroy");
        unregisterReceiver(bleReceiver);
        stopForeground(true);
        super.onDestroy();
        // Only connect states other than 0 and 1 end the whole process, and only after
        // super.onDestroy() has run.
        if (isDeviceConnected()) {
            android.os.Process.killProcess(android.os.Process.myPid());
            logErrorSafely("BluetoothLeService", "killProcess");
        }
    }

    /**
     * 1 is START_STICKY, so the system restarts the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int i10, int i11) {
        logInfoSafely("BluetoothLeService", "onStartCommand");
        return 1;
    }

    @Override
    public boolean onUnbind(Intent iBlockPackage) {
        logWarnSafely("BluetoothLeService", "onUnbind");
        return super.onUnbind(iBlockPackage);
    }

    /**
     * Returns the flag stored by setWriteCompleted(). It starts out true.
     */
    private boolean isWriteCompleted() {
        return writeCompleted;
    }

    /**
     * The notify descriptor of the read characteristic is written: the band can now answer, so
     * the command loop may send.
     */
    private void onNotificationsEnabled() {
        logInfoSafely(TAG, "notifications enabled");
        readyForCommand = true;
        setWriteCompleted(true);
    }

    /**
     * A write or a session reply did not come in time: the command gate opens again and the
     * timeout clock restarts, so the loop goes on with the next command.
     */
    private void onSessionTimeout() {
        logWarnSafely(TAG, "session time out, last command " + ByteFormat.toHex(lastCommand));
        lastActivityTime = System.currentTimeMillis();
        readyForCommand = true;
        setWriteCompleted(true);
    }

    /**
     * Sends one 0x22 packet per weather entry, with the entry's index in byte 1. Each two-byte
     * field takes the first two of the four bytes that intToBytes returns, and temperatures, air
     * quality and UV are cut to one byte.
     */
    private int sendWeather2() {
        if (!isRemoteServiceReady("sendWeather2")) {
            return defaultResult;
        }
        int i10 = 0;
        while (i10 < weatherList.size()) {
            Weather weather = weatherList.get(i10);
            byte[] bArr = new byte[20];
            if (weather != null) {
                try {
                    bArr[0] = 34;
                    bArr[1] = (byte) i10;
                    byte[] bytesInt = ByteUtil2.intToBytes(weather.getTimestamp());
                    bArr[2] = bytesInt[0];
                    bArr[3] = bytesInt[1];
                    bArr[4] = bytesInt[2];
                    bArr[5] = bytesInt[3];
                    byte[] bytesShort = ByteUtil2.intToBytes(weather.getDaytimeWeather());
                    bArr[6] = bytesShort[0];
                    bArr[7] = bytesShort[1];
                    byte[] bytesShort2 = ByteUtil2.intToBytes(weather.getEveningweather());
                    bArr[8] = bytesShort2[0];
                    bArr[9] = bytesShort2[1];
                    bArr[10] = (byte) weather.getLowestT();
                    bArr[11] = (byte) weather.getHightestT();
                    bArr[12] = (byte) weather.getAirQuality();
                    byte[] bytesShort3 = ByteUtil2.intToBytes(weather.getPM25());
                    bArr[13] = bytesShort3[0];
                    bArr[14] = bytesShort3[1];
                    bArr[15] = (byte) weather.getUV();
                    byte[] bytesShort4 = ByteUtil2.intToBytes(weather.getAQI());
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

    /**
     * Sends each stored alarm through setNormalAlarm; an empty list sends nothing.
     */
    private int sendAlarms() {
        if (!isRemoteServiceReady("setAlarms")) {
            return defaultResult;
        }
        for (int i10 = 0; i10 < alarmList.size(); i10++) {
            setNormalAlarm(alarmList.get(i10));
        }
        return defaultResult;
    }

    /**
     * Packs the settings from setOption2 into a 0x1B packet. Bytes 3 and 4 stay zero, and byte 10
     * is the inverse of bCallShowNOT: true sends 0.
     */
    private int sendDeviceInfo() {
        if (!isRemoteServiceReady("setDeviceInfo2")) {
            return defaultResult;
        }
        byte[] deviceInfoBytes = new byte[20];
        deviceInfoBytes[0] = 0x1B;
        deviceInfoBytes[1] = (byte) (bRotateWrist ? 1 : 0);
        deviceInfoBytes[2] = (byte) (bMisCallVibrate ? 1 : 0);
        deviceInfoBytes[5] = (byte) (bNoDisturbMode ? 1 : 0);
        deviceInfoBytes[6] = (byte) lcdLight;
        deviceInfoBytes[7] = (byte) sitAlertNumber;
        deviceInfoBytes[8] = (byte) sitAlertInterval;
        deviceInfoBytes[9] = (byte) dialStyle;
        deviceInfoBytes[10] = (byte) (bCallShowNOT ? 0 : 1);
        deviceInfoBytes[11] = (byte) (bShowVideo ? 1 : 0);
        logInfoSafely("BluetoothLeService", "enableShortVideo:" + bShowVideo);

        sendPacket(deviceInfoBytes);
        return defaultResult;
    }

    /**
     * Sends a 0x01 packet holding the current local time in seconds. The device's 01 reply makes
     * handleCommand send the language next, so one setDeviceTime call queues two packets.
     */
    private int sendDeviceTime() {
        if (!isRemoteServiceReady("setDeviceTime")) {
            return defaultResult;
        }
        Calendar instance = Calendar.getInstance();
        byte[] bArr = new byte[20];
        timeOffset = getTimeZoneOffset(instance.getTimeInMillis());
        int timeInMillis = (int) ((instance.getTimeInMillis() + timeOffset) / 1000);
        logWarnSafely("BluetoothLeService", "last: " + timeInMillis);
        byte[] bArr2 = ByteUtil2.intToBytes(timeInMillis);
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

    /**
     * Builds a language-country tag such as en-US. For Chinese locales the country becomes CN when
     * the display country matches a fixed string, otherwise TW. Tags up to 19 bytes are copied
     * whole after command 0x21; longer ones are cut to 18 bytes.
     */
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
        if (language.endsWith("zh")) {
            country = "\u4e2d\u56fd".equalsIgnoreCase(locale.getDisplayCountry()) ? "CN" : "TW";
        }
        String str = language + "-" + country;
        Log.i("BluetoothLeService", "setLanguage2 " + str);
        if (!isRemoteServiceReady("setLanguage2")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        try {
            byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
            bArr[0] = 0x21;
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

    /**
     * Byte 1 holds the age with bit 0x80 set for gender 1. Example: age 30 with gender 1 gives 30
     * | 128 = 158, which is 0x9E. Any other gender leaves the bit clear.
     */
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
            n11 |= 0x80;

            logInfoSafely("BluetoothLeService", "gender:male");
        } else {
            logInfoSafely("BluetoothLeService", "gender:female");
        }
        logInfoSafely("BluetoothLeService", "AA:" + n11);
        userInfoBytes[1] = (byte) n11;
        userInfoBytes[2] = (byte) height;
        userInfoBytes[3] = (byte) weight;
        userInfoBytes[4] = (byte) stepIndex;
        sendPacket(userInfoBytes);
        return defaultResult;
    }


    /**
     * One empty ScanFilter matches every device, so filtering happens in onLeScan2. When
     * getBluetoothLeScanner returns null nothing starts, yet leScanRunning is still set.
     */
    private void startLeScan() {
        if (Build.VERSION.SDK_INT >= 21) {
            ScanSettings build = new ScanSettings.Builder().setScanMode(scanMode).build();
            ScanFilter build2 = new ScanFilter.Builder().build();
            ArrayList<ScanFilter> arrayList = new ArrayList<>();
            arrayList.add(build2);
            if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                bluetoothAdapter.getBluetoothLeScanner().startScan(arrayList, build, scanCallback);
            }
        } else {
            bluetoothAdapter.startLeScan(leScanCallback);
        }
        leScanRunning = true;
        logWarnSafely("BluetoothLeService", "startScan " + reconnectCount);


    }

    /**
     * Stops whichever scan API startLeScan used.
     */
    private void stopLeScan() {
        if (Build.VERSION.SDK_INT >= 21) {
            if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        leScanRunning = false;
        logWarnSafely("BluetoothLeService", "stopScan " + reconnectCount);
    }

    private void syncDeviceTime() {
        sendDeviceTime();
    }

    /**
     * Returns null with no GATT or on an exception; handleGattServices treats null as failure.
     */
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

    /**
     * Enables notifications on READ_UUID first, because only its descriptor write opens the
     * command gate in onDescriptorWrite, and then on every extra UUID from setUuid.
     */
    private void initCharacteristics() {
        logInfoSafely("BluetoothLeService", "service initCharacteristic.");
        boolean result = enableNotifyByUuid(BleFlags.READ_UUID);
        for (String uuid : characteristicUuids) {
            enableNotifyByUuid(uuid);
        }
        if (!result) {
            logErrorSafely("BluetoothLeService", "connect charactistic error.");
        }
    }

    /**
     * The handlers are static and bound to the main looper, so they are created once per process
     * and reused by later service instances.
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

    /**
     * Returns false when there is no manager, no adapter or the adapter is off. bluetoothAdapter
     * is still set when the adapter is off, and reconnectDevice ignores the result.
     */
    private boolean initBluetooth() {
        if (bluetoothManager == null) {
            // "bluetooth" is the value of Context.BLUETOOTH_SERVICE.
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
        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }
        logErrorSafely("BluetoothLeService", "Initialize BluetoothManager.");
        return true;
    }

    private boolean isDeviceConnected() {
        return connectState != 0 && connectState != 1;
    }
    private boolean isConnectingOrConnected() {
        return connectState != 0;
    }

    /**
     * Request packet 31, 0x1F; the 1F reply carries the code bytes and 9F reports failure.
     */
    private int getDeviceCode2() {
        if (!isRemoteServiceReady("getDeviceCode0")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 31;
        sendPacket(bArr);
        return defaultResult;
    }

    /**
     * Request packet 52, 0x34; the 34 reply carries the dial fields decoded in handleCommand.
     */
    private int getDeviceDial2() {
        if (!isRemoteServiceReady("getDeviceDial0")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 52;
        sendPacket(bArr);
        return defaultResult;
    }

    /**
     * Request packet 66, 0x42; the 42 reply carries the four custom dial values.
     */
    private int getDeviceDialCustom2() {
        if (!isRemoteServiceReady("getDeviceDialCustom0")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 66;
        sendPacket(bArr);
        return defaultResult;
    }

    /**
     * Request packet 12, 0x0C; the 0C reply carries battery, MAC and product codes and also drives
     * the OTA check.
     */
    private int getDeviceInfo2() {
        if (!isRemoteServiceReady("getDeviceInfo2")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 12;
        sendPacket(bArr);
        return defaultResult;
    }

    /**
     * Reads RSSI directly instead of queueing a packet; the value arrives in onReadRemoteRssi.
     */
    private int getDeviceRssi2() {
        if (!isRemoteServiceReady("getDeviceRssi0")) {
            return defaultResult;
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.readRemoteRssi();
        }
        return defaultResult;
    }

    /**
     * 0x53 with byte 1 set to 1 asks for the EQ settings; setEqInfo sends byte 1 as 0, and the 53
     * reply's byte 1 chooses between the get and set callbacks.
     */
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

    /**
     * Sends 0x3A with no readiness check; the 3a reply handler calls it before resending the saved
     * app id.
     */
    private int sendResetCommand() {
        byte[] bArr = new byte[20];
        for (int i10 = 0; i10 < 20; i10++) {
            bArr[i10] = 0;
        }
        bArr[0] = 58;
        sendPacket(bArr);
        return defaultResult;
    }

    /**
     * Request packet 3; the 03 reply carries time, steps, calories, distance and sport time.
     */
    private int getCurSportData2() {
        if (!isRemoteServiceReady("getCurSportData")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 3;
        sendPacket(bArr);
        return defaultResult;
    }

    /**
     * Request packet 11, 0x0B; the 0B reply carries battery state and level.
     */
    private int getDeviceBattery() {
        if (!isRemoteServiceReady("getDeviceBatery")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 11;
        sendPacket(bArr);
        return defaultResult;
    }

    /**
     * Same teardown as reconnectFromDisconnect, but the GATT is closed and no reconnect is
     * scheduled.
     */
    private void closeConnection() {
        logInfoSafely("BluetoothLeService", "closeConnection");
        clearCmdList(true);
        notifyConnectState(0, true);
        lastDisconnectTime = System.currentTimeMillis();
        disconnecting = true;
        bIsClose = true;
        logInfoSafely("BluetoothLeService", "close");
        closeGatt();
        connectStatus = 0;
    }

    private void setWriteCompleted(boolean writeCompleted) {
        this.writeCompleted = writeCompleted;
    }

    /**
     * 0x50 with 1 or 0 in byte 1; factory data comes back in 50 replies.
     */
    private int startFactoryTestMode2(boolean enable) {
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

    /**
     * Starts or stops a history sync. True drops the queued packets and starts a new thread for
     * the one-shot runnable. False interrupts the last thread started and forgets it.
     */
    private void setSyncHistoryData(boolean historySyncRequested) {
        this.historySyncRequested = historySyncRequested;
        if (historySyncRequested) {
            clearCmdList(true);
            syncHistoryThread = new Thread(syncHistoryDataRunnableOnce);
            syncHistoryThread.start();
        } else if (syncHistoryThread != null) {
            logWarnSafely("BluetoothLeService", "syncHistoryDataNow " + historySyncRequested);
            syncHistoryThread.interrupt();
            syncHistoryThread = null;
        }
    }

    /**
     * 0x05 with the flag in byte 1; the 05 and 85 replies report onSetAntiLost.
     */
    private int setIdleTime2(boolean enable) {
        if (!isRemoteServiceReady("setIdleTime")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 5;
        bArr[1] = (byte) (enable ? 1 : 0);
        sendPacket(bArr);
        return defaultResult;
    }

    // Next four-digit sequence number after the last queued item; restarts at 0000 when the queue is full.
    private String nextSequenceNumber() {
        int i;
        // Example: last id 0041 gives 0042. After 9999 records the list is emptied and numbering
        // restarts at 0000. Ids must stay numeric strings, because the last one is parsed.
        if (!commandQueue.isEmpty()) {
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

    /**
     * Starts or stops a scan that manages itself. A start posts stopScanRunnable at 10 s and
     * rescanRunnable at 15 s. Because rescanRunnable removes the stop runnable that its own nested
     * call just posted, later cycles are stopped and restarted by the 15 s rescan alone.
     */
    protected void scanLeDevice(boolean enable) {
        if (bluetoothAdapter == null) {
            return;
        }
        logInfoSafely("BluetoothLeService", "scanLeDevice " + enable);
        try {
            // A call asking for the scan state already in force returns early, so the two delayed
            // runnables are never posted twice for one scan.
            if (this.scanEnabled == enable) {
                logInfoSafely("BluetoothLeService", "scanLeDevice ignored current state: " + this.scanEnabled);
                return;
            }
            // Stored before anything else, so a nested call made from rescanRunnable sees the new
            // value.
            this.scanEnabled = enable;
            if (this.leScanRunning) {
                if (this.handler != null) {
                    this.handler.removeCallbacks(this.rescanRunnable);
                    logInfoSafely("BluetoothLeService", "removeCallbacks pre scan scanLeDeviceRunnable");
                    this.handler.removeCallbacks(this.stopScanRunnable);
                    logInfoSafely("BluetoothLeService", "removeCallbacks pre scan stopLeDeviceRunnable");
                }
                stopLeScan();
            }
            if (enable) {
                // At 10 s the scan stops. When discoveryPending is set and at least one rescan
                // ran, the rescan is cancelled and reconnectDevice(true) runs.
                this.stopScanRunnable = new Runnable() {
                    @Override
                    public void run() {
                        BluetoothLeService.this.stopLeScan();
                        if (BluetoothLeService.this.discoveryPending) {
                            BluetoothLeService.this.logInfoSafely("BluetoothLeService", "b133 scanTimes " + BluetoothLeService.this.reconnectCount);
                            if (BluetoothLeService.this.handler != null) {
                                BluetoothLeService.this.handler.removeCallbacks(BluetoothLeService.this.rescanRunnable);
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
                this.handler.postDelayed(this.stopScanRunnable, 10000L);
                // Flipping scanEnabled before calling scanLeDevice with the old value gets past
                // the same-state check and restarts the scan; reconnectCount counts these
                // restarts.
                this.rescanRunnable = new Runnable() {
                    @Override
                    public void run() {
                        BluetoothLeService.this.reconnectCount++;
                        boolean scanning = BluetoothLeService.this.scanEnabled;
                        BluetoothLeService.this.scanEnabled = !scanning;
                        BluetoothLeService.this.scanLeDevice(scanning);
                        if (BluetoothLeService.this.handler != null) {
                            BluetoothLeService.this.handler.removeCallbacks(BluetoothLeService.this.stopScanRunnable);
                            BluetoothLeService.this.logInfoSafely("BluetoothLeService", "removeCallbacks stopLeDeviceRunnable");
                        }
                    }
                };
                this.handler.postDelayed(this.rescanRunnable, 15000L);
                startLeScan();
            }
        } catch (Exception e) {
            logWarnSafely("BluetoothLeService", "scanLeDevice exception: " + e.getMessage());
        }
    }

    /**
     * Gate for command helpers. With both fields at their initial values, 0 and 200, every call
     * passes; otherwise the call is logged and refused.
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
     * The four wrappers swallow any exception from logging, file writes included, so a log failure
     * cannot break a Bluetooth path.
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

    /**
     * Serves the cached dial JSON while it is valid; otherwise it starts callbackTask on a new
     * thread. Example: at 5000 s with a stored expiry of 4600 the catalogue is fetched again, and
     * an empty cache always triggers a fetch.
     */
    private int getDialServerInfo2(String dialJsonUrl) {
        if (!isRemoteServiceReady("getDialServerInfo0")) {
            return this.defaultResult;
        }
        long timestamp = System.currentTimeMillis() / 1000;
        long expireTime = ((Long) PrefUtil.get("DIALMARKET_EXPIRE_TIMESTAMP", 0L)).longValue();
        String dialJson = (String) PrefUtil.get("DIALMARKET_JSON", "");
        if (timestamp > expireTime || dialJson.isEmpty()) {
            logWarnSafely("BluetoothLeService", "getDialServerInfo0 request latest content after " + expireTime);
            new Thread(this.callbackTask.withArgs(dialJsonUrl)).start();
        } else {
            try {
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
        // A request made while isConnectingOrConnected() is true is refused without touching the
        // stored device or any GATT.
        if (isConnectingOrConnected()) {
            logWarnSafely("BluetoothLeService", "connectManual ignored when connecting state.");
            return false;
        }
        // The address is stored before the null checks, so even a failed attempt changes
        // deviceAddress.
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
            // Each connectGatt creates a new client, so earlier ones are closed first and only the
            // new object stays registered with gattCallback.
            for (BluetoothGatt gatt : gattList) {
                if (gatt != null) {
                    gatt.close();
                }
            }
            gattList.clear();
            // autoConnect true lets Android keep retrying in the background; from API 23 the LE
            // transport is forced.
            if (Build.VERSION.SDK_INT >= 23) {
                bluetoothGatt = device.connectGatt(this, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = device.connectGatt(this, true, gattCallback);
            }
            gattList.add(bluetoothGatt);
            logInfoSafely("BluetoothLeService", "Trying to create a new connection.");
            // State 1 is reported at once, so isConnectingOrConnected refuses further connects
            // until a callback or teardown changes it.
            notifyConnectState(1, false);
            // Trying to create a new connection.
            return true;
        } catch (Exception e) {
            logWarnSafely("BluetoothLeService", "connectManual exception: " + e.getMessage());
            notifyConnectState(0, false);
            return false;
        }
    }

    /**
     * cmdPending is set in every case. With true the queue and binData are also dropped; with
     * false queued packets stay.
     */
    private void clearCmdList(boolean keepBinData) {
        this.cmdPending = true;
        if (keepBinData) {
            logInfoSafely("BluetoothLeService", "clear cmd list");
            this.cmdList.clear();
            this.binData = null;
        }
    }

    /**
     * Request packet 32, 0x20; the 20 reply expands twelve feature bytes into bits.
     */
    private int getBandFunction2() {
        if (!isRemoteServiceReady("getBandFunction20")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        buffer[0] = 32;
        sendPacket(buffer);
        return this.defaultResult;
    }

    /**
     * Searches every service's characteristics case-insensitively and enables only the first
     * match; false when none matches.
     */
    private boolean enableNotifyByUuid(String uuid) {
        for (ArrayList<BluetoothGattCharacteristic> chars : this.characteristicLists) {
            Iterator<BluetoothGattCharacteristic> it = chars.iterator();
            while (it.hasNext()) {
                BluetoothGattCharacteristic charc = it.next();
                if (uuid.equalsIgnoreCase(charc.getUuid().toString())) {
                    setCharacteristicNotification(charc, true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 0x1D with the format value in byte 1; the 1D and 9D replies report the result.
     */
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

    /**
     * 0x36 with the state in byte 1; the 36 reply triggers onSetDeviceWallpaperState.
     */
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

    /**
     * 0x07 with 1 or 0; the 07 and 87 replies report onSetPhontMode.
     */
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

    /**
     * 0x49 followed by up to 18 bytes of the string in the default charset. writeBleCmd keeps only
     * the latest queued 0x49 packet, and sendPhoneVolume2 uses the same command byte.
     */
    private int setPhoneMac2(String phoneMac) {
        if (!isRemoteServiceReady("setPhoneMac0")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        buffer[0] = 73;
        byte[] phoneMacArray = phoneMac.getBytes();
        for (int i = 0; i < phoneMacArray.length && i < 18; i++) {
            buffer[i + 1] = phoneMacArray[i];
        }
        sendPacket(buffer);
        return this.defaultResult;
    }

    /**
     * Drops every queued packet before queueing 0x35, so commands sent just before a dial change
     * are lost.
     */
    public int setDeviceDialState2(int curDial) {
        if (!isRemoteServiceReady("setDeviceDialState0")) {
            return this.defaultResult;
        }
        clearCmdList(true);
        byte[] buffer = new byte[20];
        buffer[0] = 53;
        buffer[1] = (byte) curDial;
        sendPacket(buffer);
        return this.defaultResult;
    }

    /**
     * Reports state 0 and disconnects but keeps the client, so reconnectFromDisconnect can call
     * connect on it; the disconnected callback arrives later.
     */
    protected void disconnectGatt() {
        try {
            logErrorSafely("BluetoothLeService", "bluetooth gatt disconnect");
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
        // Like connectManual, except that a null or empty address returns early without storing
        // anything or reporting a state.
        if (isConnectingOrConnected()) {
            logWarnSafely("BluetoothLeService", "connectAuto ignored when connecting state.");
            return false;
        }
        logInfoSafely("BluetoothLeService",
                String.format("trying connect to auto [%1$s] ", address));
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

    /**
     * 0x30 followed by up to 11 name bytes in the default charset; the 30 reply reports
     * onSetDeviceName.
     */
    private int setDeviceName2(String deviceName) {
        if (!isRemoteServiceReady("setDeviceName0")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        buffer[0] = 48;
        byte[] nameArray = deviceName.getBytes();
        for (int i = 0; i < nameArray.length && i < 11; i++) {
            buffer[i + 1] = nameArray[i];
        }
        sendPacket(buffer);
        return this.defaultResult;
    }

    /**
     * 0x48 followed by up to 18 bytes of the app id in the default charset.
     */
    private int setAppId2(String appId) {
        if (!isRemoteServiceReady("setAppId0")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        buffer[0] = 72;
        byte[] buffer2 = appId.getBytes();
        for (int i = 0; i < buffer2.length && i < 18; i++) {
            buffer[i + 1] = buffer2[i];
        }
        sendPacket(buffer);
        return this.defaultResult;
    }

    /**
     * 0x1A with the four goal bytes in intToBytes order; the 1A and 9A replies report
     * onSetGoalStep.
     */
    private int setGoal(int goal) {
        if (!isRemoteServiceReady("setGoal")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        buffer[0] = 26;
        byte[] goalArray = ByteUtil2.intToBytes(goal);
        buffer[1] = goalArray[0];
        buffer[2] = goalArray[1];
        buffer[3] = goalArray[2];
        buffer[4] = goalArray[3];
        sendPacket(buffer);
        return this.defaultResult;
    }

    /**
     * 0x53 with byte 1 set to 0 means set. The band values go into bytes 5 onward only when base
     * is 10 to 15, and frequency must then hold at least base entries. Example: base 15 fills
     * bytes 5 to 19.
     */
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
        if (base >= 10 && base <= 15) {
            for (int i = 0; i < base; i++) {
                buffer[i + 5] = (byte) frequency[i];
            }
        }
        sendPacket(buffer);
        return this.defaultResult;
    }

    /**
     * Sub-command 7 of 0x4D, with no readiness check, and it returns 0 instead of defaultResult.
     */
    private int setCommandFlag(int flag) {
        byte[] buffer = new byte[20];
        buffer[0] = 77;
        buffer[1] = 7;
        buffer[2] = (byte) flag;
        sendPacket(buffer);
        return 0;
    }

    /**
     * 0x37 with 1 for Fahrenheit; the 37 reply returns the state.
     */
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

    /**
     * Connects to the stored device unless a link is connecting or connected. The manager and
     * adapter are looked up again each time, so an adapter switched off and on is picked up. A
     * null address does nothing.
     */
    private void reconnectDevice(boolean auto) {
        if (isConnectingOrConnected()) {
            logWarnSafely("BluetoothLeService", "reconnectDevice ignored when connecting state.");
            return;
        }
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

    /**
     * 0x46 followed by up to four bytes parsed from the hex string.
     */
    private int setContactCrc2(String crc) {
        if (!isRemoteServiceReady("setContactCrc0")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        buffer[0] = 70;
        byte[] crcArray = ByteUtil2.hexToBytes(crc);
        for (int i = 0; i < crcArray.length && i < 4; i++) {
            buffer[i + 1] = crcArray[i];
        }
        sendPacket(buffer);
        return this.defaultResult;
    }

    /**
     * Levels outside 0 to 10 become 10, so both -1 and 11 send 10; the 04 and 84 replies report
     * the result.
     */
    private int sendVibrationSignal2(int level) {
        if (!isRemoteServiceReady("sendVibrationSignal")) {
            return this.defaultResult;
        }
        byte[] buffer = new byte[20];
        if (level < 0 || level > 10) {
            level = 10;
        }
        buffer[0] = 4;
        buffer[1] = (byte) level;
        sendPacket(buffer);
        return this.defaultResult;
    }

    /**
     * 0x4B with the three values in bytes 1 to 3.
     */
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
     * Decides whether a command waits for a session reply. With protocolType 2, only the listed
     * session codes wait, for example f1; a3 does not. For any other protocol type every code
     * returns false, and a match in the first list is only logged.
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

    /**
     * Sub-command 1 of 0x4D with the item count, capped at 5, and the CRC sum. Integer.toHexString
     * drops leading zeros, so a CRC below 0x10000000 gives a shorter string and possibly fewer
     * than four bytes. The bytes are reversed and copied into bytes 3 to 6.
     */
    private void setSmsRspTotalCrc(int count, int contactCrc) {
        logInfoSafely("BluetoothLeService", "setSmsRspTotalCrc start: " + Integer.toHexString(contactCrc));
        byte[] buffer = new byte[20];
        buffer[0] = 77;
        buffer[1] = 1;
        buffer[2] = (byte) (count > 5 ? 5 : count);
        byte[] crcBytes = ByteUtil2.hexToBytes(Integer.toHexString(contactCrc));
        byte[] crcReverse = ByteUtil2.reverseBytes(crcBytes, crcBytes.length);
        int i = 0;
        while (i < crcReverse.length && i < 4) {
            buffer[i + 3] = crcReverse[i];
            i++;
        }
        logInfoSafely("BluetoothLeService", "setSmsRspTotalCrc end: " + ByteFormat.toHex(buffer));
        sendPacket(buffer);
    }

    /**
     * Stores the client options; nothing is sent until setDeviceInfo, setUserInfo, setAlarm or
     * sendWeather runs. The quiet start and end hour and minute getters fill lcdLight,
     * sitAlertNumber, sitAlertInterval and dialStyle, which become bytes 6 to 9 of the 0x1B
     * packet.
     */
    private int setOption2(BleClientOption option) {
        if (this.authResult != 200) {
            Log.e("BluetoothLeService", "called setOption error:" + this.authResult);
            return this.authResult;
        }
        this.clientOption = option;
        logInfoSafely("BluetoothLeService", "setOption");
        if (this.clientOption != null) {
            BleClientOption option2 = this.clientOption;
            if (!(option2 == null || option2.getDeviceProfile() == null)) {
                this.bRotateWrist = this.clientOption.getDeviceProfile().isEnableLight();
                this.bMisCallVibrate = this.clientOption.getDeviceProfile().isEnableVibrate();
                this.bNoDisturbMode = this.clientOption.getDeviceProfile().isEnableQuite();
                this.lcdLight = this.clientOption.getDeviceProfile().getQuiteStartHour();
                this.sitAlertNumber = this.clientOption.getDeviceProfile().getQuiteEndHour();
                this.sitAlertInterval = this.clientOption.getDeviceProfile().getQuiteStartMin();
                this.dialStyle = this.clientOption.getDeviceProfile().getQuiteEndMin();
                this.bCallShowNOT = this.clientOption.getDeviceProfile().isEnableCalling();
                this.bShowVideo = this.clientOption.getDeviceProfile().isEnableShortVideo();
                logInfoSafely("BluetoothLeService", "this.enableCalling:" + this.bCallShowNOT);
                logInfoSafely("BluetoothLeService", "this.enableShortVideo:" + this.bShowVideo);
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
            // Alarms are replaced only by a non-empty list, while any non-null weather list
            // replaces the stored one, even an empty list.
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
            // gattServiceMap is looked up by the characteristic UUID string, not by a service UUID.
            // Results: 0 means no GATT, 1 no service, 2 no characteristic, 3 exception. Otherwise
            // authResult is returned, whatever writeCharacteristic itself reported, because that
            // result is only logged.
            BluetoothGattService service = this.gattServiceMap.get(uuid);
            if (service == null) {
                logWarnSafely("BluetoothLeService", "gap_service null");
                return 1;
            }
            // The map only holds the write characteristic and the background UUIDs, so any other
            // UUID returns 1.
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
     * Always writes to logcat, and also appends to the log file while fileLogEnabled is true.
     */
    public void logDebug(String tag, String msg) {
        Log.d(tag, msg);
        if (this.fileLogEnabled) {
            ByteFormat.writeLog(this, "[debug]" + tag + ":" + msg, IntentKeys.logDir, IntentKeys.logFile);
        }
    }

    /**
     * Same pattern as logDebug at warning level.
     */
    public void logWarn(String tag, String msg) {
        Log.w(tag, msg);
        if (this.fileLogEnabled) {
            ByteFormat.writeLog(this, "[warn]" + tag + ":" + msg, IntentKeys.logDir, IntentKeys.logFile);
        }
    }

    /**
     * Same pattern as logDebug at error level.
     */
    public void logError(String tag, String msg) {
        Log.e(tag, msg);
        if (this.fileLogEnabled) {
            ByteFormat.writeLog(this, "[error]" + tag + ":" + msg, IntentKeys.logDir, IntentKeys.logFile);
        }
    }

    /**
     * 操作步骤：
     * 1.检查服务是否可用
     * 2.写入命令
     * @param req_mode 设备模式 1~4
     */
    protected int setDeviceMode2(int req_mode) {
        String tag = "setDeviceMode2";

        if(!isRemoteServiceReady(tag)){
            return defaultResult;
        }
        // Command 0x0E. Modes 1 to 4 each write a fixed eight-byte pattern into bytes 1 to 8, and
        // any other mode leaves them zero. The 0E and 8E replies report the result.
        byte [] result = new byte[20];
        result[0] = 14;
        if(req_mode==1){
            result[1] = 0x12;
            result[2] = 0x34;
            result[3] = 0x56;
            result[4] = 0x78;
            result[5] = (byte)(0xfe);
            result[6] = (byte)(0xdc);
            result[7] = (byte)(0xBA);
            result[8] = (byte)(0x98);
        }else if(req_mode==2){
            result[1] = (byte)(0xfe);
            result[2] = (byte)(0xdc);
            result[3] = (byte)(0xBA);
            result[4] = (byte)(0x98);
            result[5] = 0x76;
            result[6] = 0x54;
            result[7] = 0x32;
            result[8] = 0x10;
        }else if(req_mode==3){
            result[1] = 0x12;
            result[2] = 0x34;
            result[3] = 0x56;
            result[4] = 0x78;
            result[5] = (byte)(0x9a);
            result[6] = (byte)(0xbc);
            result[7] = (byte)(0xde);
            result[8] = (byte)(0xf0);
        }else if(req_mode==4){
            result[1] = 0x12;
            result[2] = 0x34;
            result[3] = 0x12;
            result[4] = 0x34;
            result[5] = 0x12;
            result[6] = 0x34;
            result[7] = 0x12;
            result[8] = 0x34;
        }

        sendPacket(result);
        return defaultResult;
    }
    /**
     * Appends to the tail of the queue; false means writeBleCmd dropped the packet.
     */
    private boolean sendPacket(byte[] data){
        return this.writeBleCmd(data, false);
    }
    // 写入命令特征值
    private boolean writeData(byte [] data){
        // Runs on the command thread. The gate is closed during the write, writeCompleted goes
        // false just before the write, and onCharacteristicWrite sets it back. When the write call
        // returns false, writeCompleted stays false, and the loop retries or times out.
        boolean result;
        readyForCommand = false;
        try {
            boolean written = false;
            if (this.bluetoothGatt == null) {
                this.logWarnSafely("BluetoothLeService", "mBluetoothGatt null");
                result = false;
            } else {
                BluetoothGattService writeService = this.gattServiceMap.get(BleFlags.WRITE_UUID);
                if (writeService == null) {
                    this.logWarnSafely("BluetoothLeService", "gap_service null");
                    result = false;
                } else {
                    BluetoothGattCharacteristic writeCharacteristic = writeService.getCharacteristic(UUID.fromString(BleFlags.WRITE_UUID));
                    if (writeCharacteristic == null) {
                        this.logWarnSafely("BluetoothLeService", "dev_name null");
                        result = false;
                    } else {
                        writeCharacteristic.setValue(data);
                        setWriteCompleted(false);
                        written = this.bluetoothGatt.writeCharacteristic(writeCharacteristic);
                        result = written;
                    }
                }
            }
        } catch (Exception e) {
            this.logWarnSafely("BluetoothLeService", "writeCharacteristic exception: " + e.getMessage());
            result = false;
        }
        // Reopens the gate whatever the outcome; processCmdRunnable closes it again for commands
        // that wait for a session reply.
        readyForCommand = true;
        return result;
    }

    /**
     * 设置心率检测模式
     * @param continuous true:连续检测;false代表定时检测
     * @param duration continuous为true，代表连续检测总共持续的分钟数
     * @param interval 写入第6个字节的检测参数
     * @return 默认结果
     */
    private int setHeartRateMode2(boolean continuous, int duration, int interval) {
        // 20 starts continuous mode with a four-byte duration, and 21 starts timed mode; byte 5
        // carries the interval. writeBleCmd(data, true) puts the packet at the head of the queue.
        if(!isRemoteServiceReady("setHeartRateMode2")){
            return defaultResult;
        }
        byte[] data = new byte[20];
        if(continuous) {
            data[0] = 20;
            byte[] durationBytes = ByteUtil2.intToBytes(duration);
            data[1] = durationBytes[0];
            data[2] = durationBytes[1];
            data[3] = durationBytes[2];
            data[4] = durationBytes[3];
        } else {
            data[0] = 21;
        }

        data[5] = (byte)interval;
        this.writeBleCmd(data, true);
        return defaultResult;
    }

    /**
     * Stores in the last byte the sum, mod 256, of the bytes before it, and returns the same
     * array. Example: 0xA3 and 0x11 followed by zeros give 0xB4.
     */
    private byte[] addChecksum(byte[] data, int length) {
        byte sum = 0;

        for(int i = 0; i < length - 1; ++i) {
            sum = (byte)(sum + data[i]);
        }

        data[length - 1] = sum;
        return data;
    }

    /**
     * 设置闹钟时间信息
     * 第1个包为指令0x0d（闹钟时间及重复设置）；
     * 之后发送闹钟名字，每包18个字节，指令0x1c，名字最多54个字节（3个包）
     *
     * @param alarm 闹钟对象
     * @return 默认结果
     */

    private int setNormalAlarm(AlarmInfoItem alarm) {
        // Sends the 0x0D time packet and then the name as up to three 0x1C packets of 18 bytes, at
        // most 54 bytes in total. Byte 1 of each name packet packs the end flag in bit 7, the
        // piece index in bits 4 to 6 and the alarm id in the low bits, so an id above 15 overlaps
        // the index.
        String tag = "setNormalAlarm0";
        if(!isRemoteServiceReady(tag)){
            return defaultResult;
        }
        alarm.getAlarm_id();
        byte[] result = new byte[20];
        // Bytes 5 to 11 are the weekday flags starting with Sunday; byte 12 is 1 for a single
        // alarm.
        result[0] = 13;
        result[1] = (byte) alarm.getAlarm_id();
        result[2] = (byte)alarm.getEnableType();
        result[3] = (byte)alarm.getHour();
        result[4] = (byte)alarm.getMinute();
        result[5] = (byte)alarm.getEnableSunday();
        result[6] = (byte)alarm.getEnableMonday();
        result[7] = (byte)alarm.getEnableTuesday();
        result[8] = (byte)alarm.getEnableWednesday();
        result[9] = (byte)alarm.getEnableThursday();
        result[10] = (byte)alarm.getEnableFriday();
        result[11] = (byte)alarm.getEnableSaturday();
        if(alarm.isSingle()){
            result[12] = 0x01;
        }else {
            result[12] = 0x00;
        }
        Log.i("BluetoothLeService", tag + "： " + ByteFormat.toHex(result));

        sendPacket(result);

        try {
            String content = alarm.getContent();
            byte[] byteArray_content = content.getBytes(StandardCharsets.UTF_8);
            int max_length = 54;
            if(byteArray_content.length <= max_length){
                max_length = byteArray_content.length;
            }
            int leftPiece = 0;
            if ((max_length % 18) != 0) {
                leftPiece = 1;//包的最后一个分包数量为1
            }
            Log.i("BluetoothLeService", tag + " leftPiece： " + leftPiece);

            // Example: a 20-byte name gives 20 / 18 + 1 = 2 packets, 18 bytes and then 2 bytes,
            // the second with the end flag. An empty name gives 0 packets.
            int nPiece = max_length/18 + leftPiece;//总包数
            Log.i("BluetoothLeService",tag+" maxLength： "+max_length);
            int length = 18;
            Log.i("BluetoothLeService", tag + " length： " + length);
            Log.i("BluetoothLeService", tag + " nPiece： " + nPiece);
            for (int i = 0; i < nPiece; i++) {//nPiece标识多少个分包
                int length2;
                // The last piece takes whatever is left after the earlier pieces, capped at 18.
                // Example: a 60-byte name is capped at 54 and its third piece copies bytes 36 to
                // 53.
                int content_end_flag = (i >= (nPiece - 1)) ? 1 : 0;
                if (content_end_flag == 1) {
                    length2 = byteArray_content.length - (length * (nPiece - 1));
                } else {
                    length2 = byteArray_content.length - (length * i);
                }
                length2 = Math.min(length2, length);
                int content_id = i;
                byte[] result1 = new byte[20];
                result1[0] = 28;
                result1[1] = (byte) ((content_end_flag << 7) | (content_id << 4) | alarm.getAlarm_id());
                Log.i("BluetoothLeService", tag + " content_end_flag： " + content_end_flag);
                Log.i("BluetoothLeService", tag + " content_id： " + content_id);
                Log.i("BluetoothLeService", tag + " alarm id： " + alarm.getAlarm_id());
                System.arraycopy(byteArray_content, length * i, result1, 2, length2);

                Log.i("BluetoothLeService", tag + "： " + ByteFormat.toHex(result1));
                this.sendPacket(result1);//发送分包
            }
        } catch (Exception e) {
            logWarnSafely("BluetoothLeService", "exception: " + e.getMessage());
        }
        return defaultResult;
    }
    /**
     * 0x3E with 1 or 0, queued at the head; the 3E reply returns the state.
     */
    private int setIdleTime3(boolean enabled) {
        int result = defaultResult;
        String tag = "setIdleTime";
        if(!isRemoteServiceReady(tag)){
            return result;
        }

        byte[] data = new byte[20];
        data[0] = 62;
        data[1] = (byte)(enabled?1:0);
        this.writeBleCmd(data, true);
        return result;
    }

    public void logInfo(String tag, String logStr) {
        Log.i(tag, logStr);
        // Entries are appended to the log file only while fileLogEnabled is set. Logcat output is
        // unconditional.
        if (this.fileLogEnabled) {
            ByteFormat.writeLog(this, "[info]" + tag + ":" + logStr, IntentKeys.logDir, IntentKeys.logFile);
        }

    }


    /**
     * Converts a UTC timestamp to local seconds with the raw offset, which leaves daylight saving
     * out, and writes it little-endian into bytes 1 to 4 of 0x2C. The 2c reply subtracts the same
     * raw offset. Example: at UTC+8, 28800 is added.
     */
    private int getEcgData(int timestamp) {
        String tag = "getEcgData0";
        if(!isRemoteServiceReady(tag)){
            return defaultResult;
        }

        TimeZone tz = TimeZone.getDefault();
        // 转换为本地时区时间
        timestamp += tz.getRawOffset()/1000;

        byte[] data = new byte[20];
        data[0] = 44;
        data[4] = (byte)((timestamp & 0xFF000000) >> 24);
        data[3] = (byte)((timestamp & 0xFF0000) >> 16);
        data[2] = (byte)((timestamp & '\uff00') >> 8);
        data[1] = (byte)(timestamp & 255);

        sendPacket(data);
        return defaultResult;
    }

    //提醒文字
    private int setReminderText2(int content_id, String text) {
        // 0x32 with the content id in byte 1 and up to 18 text bytes in the default charset.
        String tag = "setReminderText0";
        if(!isRemoteServiceReady(tag)){
            return defaultResult;
        }

        byte[] result = new byte[20];
        result[0] = 50;
        result[1] = (byte) content_id;
        byte[] byteArray = text.getBytes();
        int k = 0;
        while (k < byteArray.length && k < 18) {
            result[k + 2] = byteArray[k];
            k++;
        }
        sendPacket(result);
        return defaultResult;
    }

    // Parses a space-separated hex response from the device and dispatches it to the callback.
    private void handleCommand(final String cmdChar) {
        // The input comes from broadcastUpdate, one two-digit hex token per byte. Fewer than 20
        // tokens are ignored. Multi-byte fields are joined highest index first, which reads them
        // little-endian.
        if (cmdChar == null) {
            return;
        }
        try {
            String[] cmdArray = cmdChar.split(" ");
            String cmd = "";
            if (cmdArray.length > 1) {
                cmd = cmdArray[0];
            }
            logInfoSafely("BluetoothLeService", "get cmd : " + cmdChar);
            if (cmdArray.length < 20) {
                return;
            }
            // Successful time setting triggers sendLanguage, so time and language are set
            // together.
            if (cmd.equalsIgnoreCase("01")) {
                sendLanguage();
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceTime(1);
                }
            } else if (cmd.equalsIgnoreCase("81")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceTime(0);
                }
            } else if (cmd.equalsIgnoreCase("02")) {
                logInfoSafely("BluetoothLeService", "onSetUserInfo: success");
                if (serviceCallback != null) {
                    serviceCallback.onSetUserInfo(1);
                }
            } else if (cmd.equalsIgnoreCase("82")) {
                logInfoSafely("BluetoothLeService", "onSetUserInfo: failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetUserInfo(0);
                }
            } else if (cmd.equalsIgnoreCase("03")) {
                logInfoSafely("BluetoothLeService", "ongetcursportdata: success");
                // Example: tokens 5 to 8 of 10 27 00 00 join as 00002710, which gives 10000 steps.
                // Timestamps subtract timeOffset / 1000 to undo sendDeviceTime's local shift.
                long currentTimestamp = Integer.parseInt(cmdArray[4] + cmdArray[3] + cmdArray[2] + cmdArray[1], 16) - timeOffset / 1000;
                int currentSteps = Integer.parseInt(cmdArray[8] + cmdArray[7] + cmdArray[6] + cmdArray[5], 16);
                int currentCalorie = Integer.parseInt(cmdArray[12] + cmdArray[11] + cmdArray[10] + cmdArray[9], 16);
                int currentDistance = Integer.parseInt(cmdArray[16] + cmdArray[15] + cmdArray[14] + cmdArray[13], 16);
                // Sport time uses three bytes, 17 to 19.
                int currentSportTime = Integer.parseInt(cmdArray[19] + cmdArray[18] + cmdArray[17], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetCurSportData(0, currentTimestamp, currentSteps, currentCalorie, currentDistance, currentSportTime, 0, 0);
                }
            } else if (cmd.equalsIgnoreCase("13")) {
                logInfoSafely("BluetoothLeService", "ongetcursportdata: success");
                long currentTimestamp = Integer.parseInt(cmdArray[4] + cmdArray[3] + cmdArray[2] + cmdArray[1], 16) - timeOffset / 1000;
                int currentHeartRate = Integer.parseInt(cmdArray[8] + cmdArray[7] + cmdArray[6] + cmdArray[5], 16);
                int currentSBP = Integer.parseInt(cmdArray[12] + cmdArray[11] + cmdArray[10] + cmdArray[9], 16);
                int currentDBP = Integer.parseInt(cmdArray[16] + cmdArray[15] + cmdArray[14] + cmdArray[13], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetCurSportData(1, currentTimestamp, currentHeartRate, 0, 0, 0, currentSBP, currentDBP);
                }
            } else if (cmd.equalsIgnoreCase("83")) {
                logInfoSafely("BluetoothLeService", "ongetcursportdata: failed");
            } else if (cmd.equalsIgnoreCase("04")) {
                logInfoSafely("BluetoothLeService", "sendVibrationSignal: success");
                if (serviceCallback != null) {
                    serviceCallback.onSendVibrationSignal(1);
                }
            } else if (cmd.equalsIgnoreCase("84")) {
                logInfoSafely("BluetoothLeService", "sendVibrationSignal: failed");
                if (serviceCallback != null) {
                    serviceCallback.onSendVibrationSignal(0);
                }
            } else if (cmd.equalsIgnoreCase("06")) {
                logInfoSafely("BluetoothLeService", "onGetDeviceAction ");
                int action = Integer.parseInt(cmdArray[1], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceAction(action);
                }
            } else if (cmd.equalsIgnoreCase("07")) {
                logInfoSafely("BluetoothLeService", "setphotomode success");
                if (serviceCallback != null) {
                    serviceCallback.onSetPhontMode(1);
                }
            } else if (cmd.equalsIgnoreCase("87")) {
                logInfoSafely("BluetoothLeService", "setphotomode failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetPhontMode(0);
                }
            } else if (cmd.equalsIgnoreCase("08")) {
                logInfoSafely("BluetoothLeService", "setidletime success");
                if (serviceCallback != null) {
                    serviceCallback.onSetIdleTime(1);
                }
            } else if (cmd.equalsIgnoreCase("88")) {
                logInfoSafely("BluetoothLeService", "setidletime failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetIdleTime(0);
                }
            } else if (cmd.equalsIgnoreCase("09")) {
                logInfoSafely("BluetoothLeService", "setsleeptime success");
                if (serviceCallback != null) {
                    serviceCallback.onSetSleepTime(1);
                }
            } else if (cmd.equalsIgnoreCase("89")) {
                logInfoSafely("BluetoothLeService", "setsleeptime failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetSleepTime(0);
                }
            } else if (cmd.equalsIgnoreCase("0B")) {
                logInfoSafely("BluetoothLeService", "read battery success");
                // Byte 1 is the battery state and byte 2 the level, passed unchanged.
                int batteryState = Integer.parseInt(cmdArray[1], 16);
                int battery = Integer.parseInt(cmdArray[2], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceBatery(batteryState, battery);
                }
            } else if (cmd.equalsIgnoreCase("8B")) {
                logInfoSafely("BluetoothLeService", "read battery failed");
            } else if (cmd.equalsIgnoreCase("0C")) {
                logInfoSafely("BluetoothLeService", "read deviceinfo success");
                // Battery comes from two little-endian bytes and the MAC from bytes 3 to 8 in
                // order. The product codes are little-endian byte pairs.
                int tempBattery = Integer.parseInt(cmdArray[2] + cmdArray[1], 16);
                String mac = cmdArray[3] + cmdArray[4] + cmdArray[5] + cmdArray[6] + cmdArray[7] + cmdArray[8];
                logInfoSafely("BluetoothLeService", "mac " + mac);
                String productCode1 = cmdArray[10] + cmdArray[9];
                String productCode2 = cmdArray[12] + cmdArray[11];
                String calCheckCode = cmdArray[19] + cmdArray[18] + cmdArray[17] + cmdArray[16];
                // The CRC over bytes 1 to 15, seeded with a fixed value, is compared with bytes 16
                // to 19 read little-endian; the outcome goes to the client as 1 or 0.
                long crcCode = CrcUtil.calculate(1247391573L, new long[]{Long.parseLong(cmdArray[1], 16), Long.parseLong(cmdArray[2], 16), Long.parseLong(cmdArray[3], 16), Long.parseLong(cmdArray[4], 16),
                        Long.parseLong(cmdArray[5], 16), Long.parseLong(cmdArray[6], 16), Long.parseLong(cmdArray[7], 16), Long.parseLong(cmdArray[8], 16), Long.parseLong(cmdArray[9], 16),
                        Long.parseLong(cmdArray[10], 16), Long.parseLong(cmdArray[11], 16), Long.parseLong(cmdArray[12], 16), Long.parseLong(cmdArray[13], 16),
                        Long.parseLong(cmdArray[14], 16), Long.parseLong(cmdArray[15], 16)});
                boolean checkRes;
                if (crcCode == Long.valueOf(calCheckCode, 16)) {
                    checkRes = true;
                } else {
                    checkRes = false;
                }
                logInfoSafely("BluetoothLeService", "cal crc " + crcCode + " return crc " + Long.valueOf(calCheckCode, 16) + " result " + checkRes);
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceInfo(tempBattery, mac, productCode1, productCode2, checkRes ? 1 : 0);
                    // Runs only after requestOtaInfo and only while a callback is registered. It
                    // saves the product code for the OTA file name, hands the device to ota, and
                    // clears the flag so later device-info replies skip it.
                    if (inOtaMode) {
                        PrefUtil.put("PRODUCT_CODE", productCode1 + productCode2);
                        logInfoSafely("BluetoothLeService", "fetch ota device : " + deviceAddress);
                        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                        ota.setDevice(device);
                        ota.checkOtaInfo(mac, productCode1 + productCode2, tempBattery);
                        inOtaMode = false;
                        ota.skipMacFilter = (tempBattery == 100);
                    }
                }
            } else if (cmd.equalsIgnoreCase("8C")) {
                logInfoSafely("BluetoothLeService", "read battery failed");
            } else if (cmd.equalsIgnoreCase("0D")) {
                logInfoSafely("BluetoothLeService", "set alarm id success");
                if (serviceCallback != null) {
                    serviceCallback.onSetAlarm(1);
                }
            } else if (cmd.equalsIgnoreCase("8D")) {
                logInfoSafely("BluetoothLeService", "set alarm id failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetAlarm(0);
                }
            } else if (cmd.equalsIgnoreCase("1C")) {
                logInfoSafely("BluetoothLeService", "set alarm name success");
            } else if (cmd.equalsIgnoreCase("9C")) {
                logInfoSafely("BluetoothLeService", "set alarm name failed");
            } else if (cmd.equalsIgnoreCase("0E")) {
                logInfoSafely("BluetoothLeService", "setdevicemode success");
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceMode(1);
                }
            } else if (cmd.equalsIgnoreCase("8E")) {
                logInfoSafely("BluetoothLeService", "setdevicemode failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceMode(0);
                }
            } else if (cmd.equalsIgnoreCase("10")) {
                logInfoSafely("BluetoothLeService", "getdayabyday success " + timeOffset);
                // Each 10 or 11 packet carries 15 per-minute values starting at its timestamp,
                // reported as type 1 or 2 and stepped by 60 s. Example: values at t, t + 60 and so
                // on up to t + 840.
                long ts = Integer.parseInt(cmdArray[4] + cmdArray[3] + cmdArray[2] + cmdArray[1], 16) - timeOffset / 1000;
                Date date = new Date(ts * 1000);
                SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                sdr.format(date);
                for (int i = 0; i < 15; i++) {
                    if (serviceCallback != null) {
                        serviceCallback.onGetDataByDay(1, ts, Integer.parseInt(cmdArray[i + 5], 16), 0);
                        logInfoSafely("BluetoothLeService", "getdayabyday sport " + ts + " " + sdr.format(new Date(ts * 1000)) + " step " + Integer.parseInt(cmdArray[i + 5], 16));
                    }
                    ts += 60;
                }
                // Restarts the end timer; when no further packet comes within handlerDelay,
                // onGetDataByDayEnd fires with this packet's type and time.
                scheduleDayDataEnd(cmdArray, true);
            } else if (cmd.equalsIgnoreCase("11")) {
                logInfoSafely("BluetoothLeService", "getdayabyday success");
                long ts = Integer.parseInt(cmdArray[4] + cmdArray[3] + cmdArray[2] + cmdArray[1], 16) - timeOffset / 1000;
                Date date = new Date(ts * 1000);
                SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                for (int i = 0; i < 15; i++) {
                    if (serviceCallback != null) {
                        serviceCallback.onGetDataByDay(2, ts, Integer.parseInt(cmdArray[i + 5], 16), 0);
                        logInfoSafely("BluetoothLeService", "getdayabyday sleep " + sdr.format(new Date(ts * 1000)) + " step " + Integer.parseInt(cmdArray[i + 5], 16));
                    }
                    ts += 60;
                }
                scheduleDayDataEnd(cmdArray, true);
            } else if (cmd.equalsIgnoreCase("90")) {
                logInfoSafely("BluetoothLeService", "getdayabyday failed");
                if (serviceCallback != null) {
                    serviceCallback.onGetDataByDayEnd(1, 0);
                }
            } else if (cmd.equalsIgnoreCase("14")) {
                long ts = Integer.parseInt(cmdArray[4] + cmdArray[3] + cmdArray[2] + cmdArray[1], 16) - timeOffset / 1000;

                int heartRate = Integer.parseInt(cmdArray[5], 16);
                int blood = Integer.parseInt(cmdArray[6], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetSenserData(1, ts, heartRate, blood);
                }
            } else if (cmd.equalsIgnoreCase("94")) {
                logInfoSafely("BluetoothLeService", "open hearttest failed");
                if (serviceCallback != null) {
                    serviceCallback.onGetSenserData(0, 0, 0, 0);
                }
            } else if (cmd.equalsIgnoreCase("15")) {
                logInfoSafely("BluetoothLeService", "close hearttest success");
                if (serviceCallback != null) {
                    serviceCallback.onGetSenserData(1, 0, 0, 0);
                }
            } else if (cmd.equalsIgnoreCase("95")) {
                logInfoSafely("BluetoothLeService", "close hearttest failed");
                if (serviceCallback != null) {
                    serviceCallback.onGetSenserData(0, 0, 0, 0);
                }
            } else if (cmd.equalsIgnoreCase("16")) {
                logInfoSafely("BluetoothLeService", "getheartdata detail success");
                // FF ends the transfer, F0 gives the total and AA gives start and count. Each A0
                // packet reports two minutes, each the rounded mean of six samples. Example: 60,
                // 62, 61, 63, 60, 62 sum to 368, and 368 / 6 rounds to 61.
                if (cmdArray[1].equalsIgnoreCase("FF")) {
                    if (serviceCallback != null) {
                        serviceCallback.onGetDataByDayEnd(3, 0);
                    }
                } else {
                    if (cmdArray[1].equalsIgnoreCase("F0")) {
                        heartDataTotal = Integer.parseInt(cmdArray[7] + cmdArray[6], 16);
                    } else if (cmdArray[1].equalsIgnoreCase("AA")) {
                        heartDataStart = Integer.parseInt(cmdArray[2], 16);
                        heartDataCount = Integer.parseInt(cmdArray[8] + cmdArray[7], 16);
                    } else if (cmdArray[1].equalsIgnoreCase("A0")) {
                        long currentHeartDataTime = Integer.parseInt(cmdArray[5] + cmdArray[4] + cmdArray[3] + cmdArray[2], 16) - timeOffset / 1000;
                        int heart = Math.round((Integer.parseInt(cmdArray[8], 16) + Integer.parseInt(cmdArray[9], 16) + Integer.parseInt(cmdArray[10], 16)
                                + Integer.parseInt(cmdArray[11], 16) + Integer.parseInt(cmdArray[12], 16) + Integer.parseInt(cmdArray[13], 16)) / 6.f);
                        if (serviceCallback != null) {
                            serviceCallback.onGetDataByDay(3, currentHeartDataTime, 0, heart);
                        }
                        currentHeartDataTime += 60;
                        heart = Math.round((Integer.parseInt(cmdArray[14], 16) + Integer.parseInt(cmdArray[15], 16) + Integer.parseInt(cmdArray[16], 16)
                                + Integer.parseInt(cmdArray[17], 16) + Integer.parseInt(cmdArray[18], 16) + Integer.parseInt(cmdArray[19], 16)) / 6.f);
                        if (serviceCallback != null) {
                            serviceCallback.onGetDataByDay(3, currentHeartDataTime, 0, heart);
                        }
                        // The transfer ends when the packet number plus one equals the announced
                        // count and the start equals the total.
                        int seq = Integer.parseInt(cmdArray[7] + cmdArray[6], 16) + 1;
                        if (heartDataStart == heartDataTotal && heartDataCount == seq) {
                            if (serviceCallback != null) {
                                serviceCallback.onGetDataByDayEnd(3, currentHeartDataTime);
                            }
                        }
                    }
                }
            } else if (cmd.equalsIgnoreCase("96")) {
                logInfoSafely("BluetoothLeService", "getheartdata detail failed");
                if (serviceCallback != null) {
                    serviceCallback.onGetDataByDayEnd(3, 0);
                }
            } else if (cmd.equalsIgnoreCase("19")) {
                logInfoSafely("BluetoothLeService", "autohearttest success");
                if (serviceCallback != null) {
                    serviceCallback.setAutoHeartMode(1);
                }
            } else if (cmd.equalsIgnoreCase("99")) {
                logInfoSafely("BluetoothLeService", "autohearttest failed");
                if (serviceCallback != null) {
                    serviceCallback.setAutoHeartMode(0);
                }
            } else if (cmd.equalsIgnoreCase("1B")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceInfo(1);
                }
            } else if (cmd.equalsIgnoreCase("9B")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceInfo(0);
                }
            } else if (cmd.equalsIgnoreCase("1D")) {
                logInfoSafely("BluetoothLeService", "onSetHourFormat success");
                if (serviceCallback != null) {
                    serviceCallback.onSetHourFormat(1);
                }
            } else if (cmd.equalsIgnoreCase("21")) {
                logInfoSafely("BluetoothLeService", "setLanguage success");
                if (serviceCallback != null) {
                    serviceCallback.onSetLanguage(1);
                }
            } else if (cmd.equalsIgnoreCase("A1")) {
                logInfoSafely("BluetoothLeService", "setLanguage failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetLanguage(0);
                }
            } else if (cmd.equalsIgnoreCase("9D")) {
                logInfoSafely("BluetoothLeService", "onSetHourFormat failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetHourFormat(0);
                }
            } else if (cmd.equalsIgnoreCase("1F")) {
                logInfoSafely("BluetoothLeService", "onGetDeviceCode success");
                if (serviceCallback != null) {
                    byte[] codes = new byte[18];
                    for (int i = 1; i < cmdArray.length - 1; i++) {
                        if (i >= 19) {
                            break;
                        }
                        codes[i - 1] = (byte) Integer.parseInt(cmdArray[i], 16);
                    }
                    serviceCallback.onGetDeviceCode(codes);
                }
            } else if (cmd.equalsIgnoreCase("9F")) {
                logInfoSafely("BluetoothLeService", "onGetDeviceCode failure");
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceCode(new byte[18]);
                }
            } else if (cmd.equalsIgnoreCase("1E")) {
                logInfoSafely("BluetoothLeService", "onSetDeviceCode success");
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceCode(1);
                }
            } else if (cmd.equalsIgnoreCase("9E")) {
                logInfoSafely("BluetoothLeService", "onSetDeviceCode failure");
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceCode(0);
                }
            } else if (cmd.equalsIgnoreCase("12")) {
                // A 12 reply acknowledges one notification packet; success is reported only for
                // the packet whose index equals expectedSequence, the last one handleNotification
                // sent.
                int notifySeq = Integer.parseInt(cmdArray[2], 16);
                if (expectedSequence == notifySeq && serviceCallback != null) {
                    serviceCallback.onSetNotify(1);
                }
            } else if (cmd.equalsIgnoreCase("92")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetNotify(0);
                }
            } else if (cmd.equalsIgnoreCase("20")) {
                // Twelve feature bytes are expanded to bits by ByteFormat.toBits and joined in
                // byte order.
                int function0 = Integer.parseInt(cmdArray[1], 16);
                int function1 = Integer.parseInt(cmdArray[2], 16);
                int function2 = Integer.parseInt(cmdArray[3], 16);
                int function3 = Integer.parseInt(cmdArray[4], 16);
                int function4 = Integer.parseInt(cmdArray[5], 16);
                int function5 = Integer.parseInt(cmdArray[6], 16);
                int function6 = Integer.parseInt(cmdArray[7], 16);
                int function7 = Integer.parseInt(cmdArray[8], 16);
                int function8 = Integer.parseInt(cmdArray[9], 16);
                int function9 = Integer.parseInt(cmdArray[10], 16);
                int function10 = Integer.parseInt(cmdArray[11], 16);
                int function11 = Integer.parseInt(cmdArray[12], 16);
                if (serviceCallback != null) {
                    boolean[] d0 = ByteFormat.concat(ByteFormat.toBits(function0), ByteFormat.toBits(function1), ByteFormat.toBits(function2),
                            ByteFormat.toBits(function3), ByteFormat.toBits(function4), ByteFormat.toBits(function5), ByteFormat.toBits(function6),
                            ByteFormat.toBits(function7), ByteFormat.toBits(function8), ByteFormat.toBits(function9), ByteFormat.toBits(function10),
                            ByteFormat.toBits(function11));
                    serviceCallback.onGetBandFunction(1, d0);
                }
            } else if (cmd.equalsIgnoreCase("A0")) {
                if (serviceCallback != null) {
                    serviceCallback.onGetBandFunction(0, new boolean[0]);
                }
            } else if (cmd.equalsIgnoreCase("22")) {
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceAction(5);
                }
            } else if (cmd.equalsIgnoreCase("05")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetAntiLost(1);
                }
            } else if (cmd.equalsIgnoreCase("85")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetAntiLost(0);
                }
            } else if (cmd.equalsIgnoreCase("23")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetBloodPressureMode(1);
                }
            } else if (cmd.equalsIgnoreCase("A3")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetBloodPressureMode(0);
                }
            } else if (cmd.equalsIgnoreCase("24")) {
                int temperature = Integer.parseInt(cmdArray[1], 16);
                int oxygen = Integer.parseInt(cmdArray[2], 16);
                int blood = Integer.parseInt(cmdArray[3], 16);
                int heartRate = Integer.parseInt(cmdArray[4], 16);
                int bloodPressure = Integer.parseInt(cmdArray[5], 16);
                if (serviceCallback != null) {
                    serviceCallback.onReceiveSensorData(temperature, oxygen, blood, heartRate, bloodPressure);
                }
            } else if (cmd.equalsIgnoreCase("3E")) {
                int state = Integer.parseInt(cmdArray[1], 16);
                if (serviceCallback != null) {
                    serviceCallback.onSetBloodOxygenMode(state);
                }
            } else if (cmd.equalsIgnoreCase("3F")) {
                int oxygenData = Integer.parseInt(cmdArray[1], 16);
                if (serviceCallback != null) {
                    serviceCallback.onReceiveSensorOxygenData(oxygenData);
                }
            } else if (cmd.equalsIgnoreCase("25")) {
                // Six records per packet, 60 s apart. Each value is the next byte shifted left 4
                // plus the high nibble of the first byte. The type takes the low nibble from the
                // first byte and the high nibble from bytes 17 to 19, two records per byte.
                if (serviceCallback != null) {
                    serviceCallback.onSetBloodPressureMode(1);
                    int cmd_18 = Integer.parseInt(cmdArray[17], 16);
                    int cmd_19 = Integer.parseInt(cmdArray[18], 16);
                    int cmd_20 = Integer.parseInt(cmdArray[19], 16);
                    long ts = Integer.parseInt(cmdArray[4] + cmdArray[3] + cmdArray[2] + cmdArray[1], 16) - timeOffset / 1000;
                    SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    for (int i = 0; i < 6; i++) {
                        String t = sdr.format(new Date(ts * 1000 + 1000 * 60 * i));//6个数据,每组数据隔60s
                        int cmd_i;
                        int cmd_iPlus;
                        int type;
                        int value = 0;
                        cmd_i = Integer.parseInt(cmdArray[5 + i * 2], 16);
                        cmd_iPlus = Integer.parseInt(cmdArray[5 + i * 2 + 1], 16);
                        type = cmd_i & 0xF;
                        switch (i) {
                            case 0:
                                // Example for record 0: first byte 0x35, next byte 0x12 and byte
                                // 17 0xA0 give type 0xA5 and value 0x12 << 4 + 3 = 291.
                                type = (cmd_18 & 0xF0) | type;
                                break;
                            case 1:
                                type = (cmd_18 & 0x0F) << 4 | type;
                                break;
                            case 2:
                                type = (cmd_19 & 0xF0) | type;
                                break;
                            case 3:
                                type = (cmd_19 & 0x0F) << 4 | type;
                                break;
                            case 4:
                                type = (cmd_20 & 0xF0) | type;
                                break;
                            case 5:
                                type = (cmd_20 & 0x0F) << 4 | type;
                                break;
                            default:
                                break;
                        }
                        value = ((cmd_iPlus) << 4) + (cmd_i >> 4);
                        if (serviceCallback != null) {
                            serviceCallback.onGetMultipleSportData(1, t, type, value);
                        }
                    }
                    // After the last 25 packet and a quiet handlerDelay, the first record of that
                    // packet is reported again with status 2.
                    scheduleSportDataCallback(cmdArray, true);
                }
            } else if (cmd.equalsIgnoreCase("A5")) {
                if (cmdArray[1].equalsIgnoreCase("FF")) {
                    if (serviceCallback != null) {
                        serviceCallback.onGetMultipleSportData(0, "", 0, 0);
                    }
                }
            } else if (cmd.equalsIgnoreCase("1A")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetGoalStep(1);
                }
            } else if (cmd.equalsIgnoreCase("9A")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetGoalStep(0);
                }
            } else if (cmd.equalsIgnoreCase("26")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceHeartRateArea(1);
                }
            } else if (cmd.equalsIgnoreCase("A6")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceHeartRateArea(0);
                }
            } else if (cmd.equalsIgnoreCase("27")) {
                if (serviceCallback != null) {
                    serviceCallback.onSensorStateChange(1, 0);
                }
            } else if (cmd.equalsIgnoreCase("28")) {
                if (serviceCallback != null) {
                    serviceCallback.onSensorStateChange(2, 0);
                }
            } else if (cmd.equalsIgnoreCase("29")) {
                if (serviceCallback != null) {
                    int type = Integer.parseInt(cmdArray[1], 16);
                    long ts = Integer.parseInt(cmdArray[5] + cmdArray[4] + cmdArray[3] + cmdArray[2], 16) - timeOffset / 1000;
                    SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String currentTime = sdr.format(new Date(ts * 1000));
                    int stepCnt = Integer.parseInt(cmdArray[9] + cmdArray[8] + cmdArray[7] + cmdArray[6], 16);
                    int total = Integer.parseInt(cmdArray[13] + cmdArray[12] + cmdArray[11] + cmdArray[10], 16);
                    serviceCallback.onReadCurrentSportData(type, currentTime, stepCnt, total);
                }
            } else if (cmd.equalsIgnoreCase("2a")) {
                if (serviceCallback != null) {
                    int success = Integer.parseInt(cmdArray[1], 16);
                    serviceCallback.onSetEcgMode(1, success);
                }
            } else if (cmd.equalsIgnoreCase("9a")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetEcgMode(0, 0);
                }
            } else if (cmd.equalsIgnoreCase("2b")) {//心电数据（波形）
                // Six groups of three bytes each unpack into two 12-bit samples. Example: 0x34,
                // 0x12, 0xAB give 0x234 and 0xAB1.
                if (serviceCallback != null) {
                    int success = Integer.parseInt(cmdArray[1], 16);
                    int[] values = new int[12];
                    for (int i = 0; i < 6; i++) {
                        int l = Integer.parseInt(cmdArray[2 + i * 3], 16);
                        int m = Integer.parseInt(cmdArray[3 + i * 3], 16);
                        int n = Integer.parseInt(cmdArray[4 + i * 3], 16);
                        values[i * 2] = l + ((m & 0xF) << 8);
                        values[i * 2 + 1] = ((m & 0xF0) >> 4) + (n << 4);
                    }
                    serviceCallback.onGetEcgValue(success, values);
                }
            } else if (cmd.equalsIgnoreCase("2c")) {//返回历史心电数据信息（基础数据）
                if (serviceCallback != null) {
                    // Uses the raw zone offset, matching what getEcgData added, not timeOffset.
                    long ts = Long.parseLong(cmdArray[4] + cmdArray[3] + cmdArray[2] + cmdArray[1], 16) - TimeZone.getDefault().getRawOffset() / 1000;
                    int index = Integer.parseInt(cmdArray[5], 16);
                    serviceCallback.onGetEcgHistory(ts, index);
                }
            } else if (cmd.equalsIgnoreCase("2d")) {//返回历史心电数据信息（开始 结束标志 height时间戳）
                if (serviceCallback != null) {
                    int startEnd = Integer.parseInt(cmdArray[1], 16);
                    int height = Integer.parseInt(cmdArray[2], 16);
                    long ts = Long.parseLong(cmdArray[6] + cmdArray[5] + cmdArray[4] + cmdArray[3], 16) - TimeZone.getDefault().getRawOffset() / 1000;
                    serviceCallback.onGetEcgStartEnd(startEnd, height, ts);
                }
            } else if (cmd.equalsIgnoreCase("2e")) {//返回历史心电数据
                if (serviceCallback != null) {
                    int indx = Integer.parseInt(cmdArray[1], 16);
                    int[] values = new int[12];
                    for (int i = 0; i < 6; i++) {
                        int l = Integer.parseInt(cmdArray[2 + i * 3], 16);
                        int m = Integer.parseInt(cmdArray[3 + i * 3], 16);
                        int n = Integer.parseInt(cmdArray[4 + i * 3], 16);
                        values[i * 2] = l + ((m & 0xF) << 8);
                        values[i * 2 + 1] = ((m & 0xF0) >> 4) + (n << 4);
                    }
                    serviceCallback.onGetEcgHistoryData(indx, values);
                }
            } else if (cmd.equalsIgnoreCase("30")) {//设置设备名称
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceName(1);
                }
            } else if (cmd.equalsIgnoreCase("31")) {//设置闹钟
                if (serviceCallback != null) {
                    serviceCallback.onSetReminder(1);
                }
            } else if (cmd.equalsIgnoreCase("32")) {//设置闹钟文字
                if (serviceCallback != null) {
                    serviceCallback.onSetReminderText(1);
                }
            } else if (cmd.equalsIgnoreCase("33")) {//血压校准
                if (serviceCallback != null) {
                    serviceCallback.onSetBPAdjust(1);
                }
            } else if (cmd.equalsIgnoreCase("3a")) {//进入产测模式
                // The device entering test mode gets the 0x3A packet and the saved app id sent
                // back before the client hears of it.
                sendResetCommand();
                setAppId2((String) PrefUtil.get("DEVICE_APP_ID", ""));
                if (serviceCallback != null) {
                    serviceCallback.onDeviceTestCmd();
                }
            } else if (cmd.equalsIgnoreCase("37")) {//体温测量开启状态
                int state = Integer.parseInt(cmdArray[1], 16);
                if (serviceCallback != null) {
                    serviceCallback.onSetTemperatureMode(state);
                }
            } else if (cmd.equalsIgnoreCase("38")) {//用户测量体温数据
                // Both temperatures are two-byte little-endian values passed on unscaled.
                int target_temp = Integer.parseInt(cmdArray[2] + cmdArray[1], 16);
                int environment_temp = Integer.parseInt(cmdArray[4] + cmdArray[3], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetTemperatureData(target_temp, environment_temp);
                }
            } else if (cmd.equalsIgnoreCase("39")) {//体温详细数据
                logInfoSafely("BluetoothLeService", "getdayabyday success " + timeOffset);
                // Three readings per packet, 300 s apart, each four bytes from byte 5. They are
                // reported as type 12, and the end is debounced by scheduleDayDataEnd2.
                long ts = Integer.parseInt(cmdArray[4] + cmdArray[3] + cmdArray[2] + cmdArray[1], 16) - timeOffset / 1000;
                Date date = new Date(ts * 1000);
                SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                sdr.format(date);
                for (int i = 0; i < 3; i++) {
                    if (serviceCallback != null) {
                        int target_temp = Integer.parseInt(cmdArray[6 + i * 4] + cmdArray[5 + i * 4], 16);
                        int environment_temp = Integer.parseInt(cmdArray[8 + i * 4] + cmdArray[7 + i * 4], 16);
                        serviceCallback.onGetDataByDay(12, ts, target_temp, environment_temp);
                        logInfoSafely("BluetoothLeService", "onGetTemperatureData temp "+target_temp + ", " + environment_temp);
                    }
                    ts += 300;//每组数据隔5min
                }
                scheduleDayDataEnd2(cmdArray, true);
            } else if (cmd.equalsIgnoreCase("b9")) {
                logInfoSafely("BluetoothLeService", "getdayabyday failed");
                if (serviceCallback != null) {
                    serviceCallback.onGetDataByDayEnd(12, 0);
                }
            } else if (cmd.equalsIgnoreCase("3b")) {//体温测量状态改变
                int state = Integer.parseInt(cmdArray[1], 16);
                if (serviceCallback != null) {
                    serviceCallback.onTemperatureModeChange(state);
                }
            } else if (cmd.equalsIgnoreCase("34")) {//查询表盘信息
                String font_m = cmdArray[2] + cmdArray[1];
                String font_s = cmdArray[4] + cmdArray[3];
                int bg_count = Integer.parseInt(cmdArray[6] + cmdArray[5], 16);
                int font_count = Integer.parseInt(cmdArray[8] + cmdArray[7], 16);
                int color_count = Integer.parseInt(cmdArray[10] + cmdArray[9], 16);
                int weather = Integer.parseInt(cmdArray[11], 16);
                int health = Integer.parseInt(cmdArray[12], 16);
                int address = Integer.parseInt(cmdArray[14] + cmdArray[13], 16);
                int crc = Integer.parseInt(cmdArray[16] + cmdArray[15], 16);
                int version = Integer.parseInt(cmdArray[18] + cmdArray[17], 16);
                int mode = Integer.parseInt(cmdArray[19], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceDial(font_m, font_s, bg_count, font_count, color_count, weather, health, address, crc, version, mode);
                }
            } else if (cmd.equalsIgnoreCase("35")) {//设置表盘状态
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceDialState();
                }
            } else if (cmd.equalsIgnoreCase("36")) {//设置壁纸状态
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceWallpaperState();
                }
            } else if (cmd.equalsIgnoreCase("41")) {//编辑自定义表盘
                if (serviceCallback != null) {
                    serviceCallback.onEditDeviceDialCustom();
                }
            } else if (cmd.equalsIgnoreCase("42")) {//查询自定义表盘属性
                int font_color = Integer.parseInt(cmdArray[1], 16);
                int bg_color = Integer.parseInt(cmdArray[2], 16);
                int font_style = Integer.parseInt(cmdArray[3], 16);
                int readmode_infoshow = Integer.parseInt(cmdArray[4], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceDialCustom(font_color, bg_color, font_style, readmode_infoshow);
                }
            } else if (cmd.equalsIgnoreCase("44")) {//设置女性健康提醒
                if (serviceCallback != null) {
                    serviceCallback.onSetFemaleReminder();
                }
            } else if (cmd.equalsIgnoreCase("45")) {//经典蓝牙相关信息通知
                if (serviceCallback != null) {
                    int type = Integer.parseInt(cmdArray[1], 16);
                    if (type == 0) {
                        int mode = Integer.parseInt(cmdArray[2], 16);
                        int max = Integer.parseInt(cmdArray[3], 16);
                        StringBuilder sbAddr = new StringBuilder();
                        // With 20 tokens the loop stops before the last token, so bytes 4 to 9
                        // give the address and 10 to 15 the key, each as joined hex text.
                        for (int i = 4; i < cmdArray.length - 1; i++) {
                            if (i <= 9) {
                                sbAddr.append(cmdArray[i]);
                            } else {
                                break;
                            }
                        }
                        StringBuilder sbKey = new StringBuilder();
                        for (int i = 10; i < cmdArray.length - 1; i++) {
                            if (i <= 15) {
                                sbKey.append(cmdArray[i]);
                            } else {
                                break;
                            }
                        }
                        serviceCallback.onNotifyClassicBtInfo(mode, max, sbAddr.toString(), sbKey.toString());
                    } else if (type == 1) {//经典蓝牙 名字通知
                        // Each byte becomes one char directly, with no multi-byte decoding; with
                        // 20 tokens, bytes 2 to 18 are used.
                        StringBuilder sbName = new StringBuilder();
                        for (int i = 2; i < cmdArray.length - 1; i++) {
                            if (i <= 19) {
                                sbName.append(Character.toString((char) (Integer.parseInt(cmdArray[i], 16))));
                            } else {
                                break;
                            }
                        }
                        serviceCallback.onNotifyClassicBtName(sbName.toString());
                    } else if (type == 2) {//AppId 通知
                        StringBuilder sbAppId = new StringBuilder();
                        for (int i = 2; i < cmdArray.length - 1; i++) {
                            if (i <= 19) {
                                sbAppId.append(Character.toString((char) (Integer.parseInt(cmdArray[i], 16))));
                            } else {
                                break;
                            }
                        }
                        serviceCallback.onNotifyAppId(sbAppId.toString());
                    } else {
                        logInfoSafely("BluetoothLeService", "unknown bt cmd : " + cmd);
                    }
                }
            } else if (cmd.equalsIgnoreCase("46")) {//联系人通知
                if (serviceCallback != null) {
                    StringBuilder sbName = new StringBuilder();
                    for (int i = 1; i < cmdArray.length - 1; i++) {
                        if (i <= 4) {
                            sbName.append(Character.toString((char) (Integer.parseInt(cmdArray[i], 16))));
                        } else {
                            break;
                        }
                    }
                    serviceCallback.onNotifyContactCrc(sbName.toString());
                }
            } else if (cmd.equalsIgnoreCase("49")) {//获取手机音量
                if (serviceCallback != null) {
                    serviceCallback.onGetPhoneVolume();
                }
            } else if (cmd.equalsIgnoreCase("4B")) {//绑定信息状态通知 byte1-用户状态 byte2-绑定状态
                logInfoSafely("BluetoothLeService", "onNotifyBindedInfo success");
                if (serviceCallback != null) {
                    int user_state = Integer.parseInt(cmdArray[1], 16);
                    int bind_state = Integer.parseInt(cmdArray[2], 16);
                    serviceCallback.onNotifyBindedInfo(user_state, bind_state);
                }
            } else if (cmd.equalsIgnoreCase("3D")) {//返回设备状态
                // Bits 0, 1 and 2 of byte 1 give the front-UI, camera and mini-app flags.
                boolean onFrontUi = (Integer.parseInt(cmdArray[1], 16) & 0X1) == 0X1 ? true : false;
                boolean cameraState = (Integer.parseInt(cmdArray[1], 16) & 0X2) == 0X2 ? true : false;
                boolean onMiniApp = (Integer.parseInt(cmdArray[1], 16) & 0X4) == 0X4 ? true : false;
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceState(onFrontUi, cameraState, onMiniApp);
                }
            } else if (cmd.equalsIgnoreCase("4C")) {//ECARD信息状态通知 byte1-数据类型
                logInfoSafely("BluetoothLeService", "onNotifyECardNeedUpdate success");
                if (serviceCallback != null) {
                    int dataType = Integer.parseInt(cmdArray[1], 16);//数据类型
                    logInfoSafely("BluetoothLeService", "onNotifyECardNeedUpdate: " + dataType);
                    if (dataType == 3) {
                        byte[] codes = new byte[18];
                        for (int i = 2; i < cmdArray.length - 1; i++) {
                            if (i >= 19) {
                                break;
                            }
                            codes[i - 2] = (byte) Integer.parseInt(cmdArray[i], 16);
                        }
                        serviceCallback.onNotifyECardNeedUpdate(codes);
                    }
                }
            } else if (cmd.equalsIgnoreCase("4D")) {//SMS信息状态通知 byte1-数据类型
                logInfoSafely("BluetoothLeService", "onNotifySmsRspNeedUpdate success");
                if (serviceCallback != null) {
                    int dataType = Integer.parseInt(cmdArray[1], 16);//数据类型
                    logInfoSafely("BluetoothLeService", "onNotifySmsRspNeedUpdate: " + dataType);
                    if (dataType == 3) {//rsp trascation id
                        byte[] codes = new byte[18];
                        for (int i = 2; i < cmdArray.length - 1; i++) {
                            if (i >= 19) {
                                break;
                            }
                            codes[i - 2] = (byte) Integer.parseInt(cmdArray[i], 16);
                        }
                        serviceCallback.onNotifySmsRspNeedUpdate(codes);
                    } else if (dataType == 6) {//rsp send status
                        // Status in byte 2, then rspLen bytes from byte 4 read as single-byte
                        // chars.
                        int x = Integer.parseInt(cmdArray[2], 16);
                        int rspLen = Integer.parseInt(cmdArray[3], 16);
                        StringBuilder sb = new StringBuilder();
                        for (int i = 4; i < cmdArray.length - 1; i++) {
                            if (i < rspLen + 4) {
                                sb.append(Character.toString((char) (Integer.parseInt(cmdArray[i], 16))));
                            } else {
                                break;
                            }
                        }
                        serviceCallback.onNotifySmsRspSend(x, sb.toString());
                    }
                }
            } else if (cmd.equalsIgnoreCase("4E")) {//Chatgpt 开关
                logInfoSafely("BluetoothLeService", "onGetChatgptAction ");
                int action = Integer.parseInt(cmdArray[1], 16);
                serviceCallback.onGetChatgptAction(action);
            } else if (cmd.equalsIgnoreCase("50")) {//产测
                logInfoSafely("BluetoothLeService", "onGetFactoryTestData ");
                byte[] bytes = new byte[20];
                // Copies tokens from index 0, so the command byte itself lands in bytes[0]; with
                // 20 tokens the last byte stays zero.
                for (int i = 0; i < cmdArray.length - 1; i++) {
                    if (i >= 20) {
                        break;
                    }
                    bytes[i] = (byte) Integer.parseInt(cmdArray[i], 16);
                }
                serviceCallback.onGetFactoryTestData(bytes);
            } else if (cmd.equalsIgnoreCase("51")) {//更新计步(步数)
                int steps = Integer.parseInt(cmdArray[4] + cmdArray[3] + cmdArray[2] + cmdArray[1], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetSportSteps(steps);
                }
            } else if (cmd.equalsIgnoreCase("53")) {//查询音频状态信息
                if (serviceCallback != null) {
                    int setting = Integer.parseInt(cmdArray[1], 16);
                    logInfoSafely("BluetoothLeService", "recv eq type: " + setting);
                    int eq1 = Integer.parseInt(cmdArray[2], 16);
                    int eq2 = Integer.parseInt(cmdArray[3], 16);
                    int length = Integer.parseInt(cmdArray[4], 16);
                    // Up to length values, from byte 5 up to byte 18. Each value is cast to byte,
                    // so 0xF0 becomes -16.
                    int[] arrays = new int[length];
                    for (int i = 5; i < cmdArray.length - 1; i++) {
                        if (i >= 19) {
                            break;
                        }
                        if (i >= 5 + length) {
                            break;
                        }
                        arrays[i - 5] = (byte) Integer.parseInt(cmdArray[i], 16);
                    }
                    if (setting == 0) {
                        serviceCallback.onSetEqInfo2(eq1, eq2, length, arrays);
                    } else {
                        serviceCallback.onGetEqInfo2(eq1, eq2, length, arrays);
                    }
                }
            } else {
                Log.i("BluetoothLeService", "unknown command");
                return;
            }
            // After any recognised reply only cmdPending is set; the queue keeps its packets.
            clearCmdList(false);
        } catch (Exception e) {
            clearCmdList(false);
            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            e.printStackTrace(pw);
            logErrorSafely("BluetoothLeService", "read exception: " + errors.toString());
            pw.close();
            // A parse failure during history sync restarts the sync with a fresh thread.
            if (historySyncRequested) {
                setSyncHistoryData(false);
                setSyncHistoryData(true);
            }
        }
    }

    /**
     * Data format:
     * Command: 0x33
     * XD:2bytes
     * YD:2bytes
     *
     * @param xd
     * @param yd
     * @return
     */
    private int setBpAdjust(int xd,int yd) {
        // 0x33 with two two-byte fields, each the first two bytes that intToBytes returns.
        if (!isRemoteServiceReady("setBPAdjust0"))
            return defaultResult;
        byte[] cmds = new byte[CMD_LENGTH];
        cmds[0] = (byte)0x33;
        byte[] temp_xd = ByteUtil2.intToBytes(xd);
        cmds[1] = temp_xd[0];
        cmds[2] = temp_xd[1];
        byte[] temp_yd = ByteUtil2.intToBytes(yd);
        cmds[3] = temp_yd[0];
        cmds[4] = temp_yd[1];

        sendPacket(cmds);

        return defaultResult;
    }

    /**
     * 设置连接状态
     *
     * @param connectState the connect state
     * @param runnableMode the runnable mode
     */
    private void notifyConnectState(int connectState, boolean runnableMode) {
        // Writes the static state through this, so every instance sees it, and then tells the
        // client; a callback failure is only logged.
        this.connectState = connectState;
        try {
            if (serviceCallback == null) {
                return;
            }
            serviceCallback.onConnectStateChanged(connectState);
        } catch (Exception e) {
            logWarnSafely(TAG, "exception: " + e.getMessage());
        }
    }

    /**
     * 发送同步结束消息.
     * @param values the command script
     * @param bool   whether to post the callback
     */
    private void scheduleDayDataEnd(final String[] values,boolean bool) {
        // Debounces the end-of-day callback. Example: packets at 0 s, 0.5 s and 1 s give one end
        // call at 3 s carrying the last packet's type, computed as the command minus 15 (0x10
        // gives 1, 0x11 gives 2), and its time.
        if (dayDataRunnable != null) {
            delayHandler.removeCallbacks(dayDataRunnable);
        }
        dayDataRunnable = new Runnable() {
            @Override
            public void run() {
                if (serviceCallback != null) {
                    try {
                        int pkg = Integer.parseInt(values[0], 16) - 15;
                        int END = (Integer.parseInt(values[4] + values[3]
                                + values[2] + values[1], 16) - timeOffset
                                / MILLS_PER_SEC);
                        serviceCallback.onGetDataByDayEnd(pkg,END);
                    } catch (RemoteException e) {
                        logWarnSafely(TAG, "exception: " + e.getMessage());
                    }
                }
            }
        };
        if (bool) {
            delayHandler.postDelayed(dayDataRunnable, handlerDelay);
        }
    }

    /**
     * 收集已发现服务的特征, 并检查读写特征是否存在.
     * @param result the discovered services
     * @return true when both the read and the write characteristic were found
     */
    private boolean handleGattServices(List<BluetoothGattService> result) {
        // Collects each service's characteristics and registers the write and background UUIDs in
        // gattServiceMap, which is never cleared here. It succeeds only when both READ_UUID and
        // WRITE_UUID exist; otherwise it starts reconnectFromDisconnect itself and returns false.
        if (result == null)
            return false;
        try {
            characteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
            String uuidString = null;
            logInfoSafely(TAG,"gattServices size: " + result.size());
            for (BluetoothGattService gattService : result) {
                List gattCharacteristics = gattService.getCharacteristics();
                ArrayList<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();
                logInfoSafely(TAG,"gattCharacteristics " + gattCharacteristics.size());
                for (final Object obj : gattCharacteristics) {
                    final BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) obj;
                    characteristics.add(characteristic);
                    uuidString = characteristic.getUuid().toString();
                    if(uuidString.equalsIgnoreCase(BleFlags.WRITE_UUID)){
                        gattServiceMap.put(uuidString,gattService);
                    }

                    for (String hmBg:backgroundUuids
                         ) {
                        if(uuidString.equalsIgnoreCase(hmBg)){
                            gattServiceMap.put(uuidString,gattService);
                            logInfoSafely(TAG,"hmBgs " + uuidString);
                        }
                    }

                }
                characteristicLists.add(characteristics);
            }
            Boolean bGetRead = false;
            Boolean bGetWrite = false;
            Boolean bGetFirmware = false;
            //连接条件只判断读写
            for (ArrayList<BluetoothGattCharacteristic> array : characteristicLists) {
                for (BluetoothGattCharacteristic bs : array) {
                    uuidString = bs.getUuid().toString();
                    logInfoSafely(TAG,String.format("find characteristic [%1$s]", uuidString));
                    if (BleFlags.READ_UUID.equalsIgnoreCase(uuidString)) {
                        bGetRead = true;
                    }
                    if (BleFlags.WRITE_UUID.equalsIgnoreCase(uuidString)) {
                        bGetWrite = true;
                    }
                }
            }
            logWarnSafely(TAG, String.format("displayGattServices: find battery[%1$b], read[%2$b], write[%3$b]",
                    bGetFirmware, bGetRead, bGetWrite));
            // Success also clears userDisconnected, so a later drop takes the reconnect path.
            if (bGetRead && bGetWrite) {
                resetReconnectState();
                logInfoSafely(TAG, String.format("changed discovery connectState[%d] ",connectState ));
                userDisconnected = false;
                logInfoSafely(TAG,"enter silence mode " + silenceMode + " mUserDisconnected " + userDisconnected);
                return true;
            } else {
                logInfoSafely(TAG, "can not found characteristic, will be reconnect 5 seconds later.");
                reconnectFromDisconnect();
            }
        } catch (Exception e) {
            logWarnSafely(TAG, "exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * set phone call state
     * @param stateUnder byte 1 of the command
     * @param powerWay   byte 2 of the command
     * @param ehh        byte 3 of the command
     * @param delay      byte 4 of the command
     */
    private int sendPhoneCallState2(int stateUnder , int powerWay , int ehh , int delay) {
        // 0x43 with the four arguments in bytes 1 to 4.
        if (!isRemoteServiceReady("sendPhoneCallState0"))
            return defaultResult;

        byte[] cmds = new byte[CMD_LENGTH];
        cmds[0] = (byte)0x43;
        cmds[1] = (byte)stateUnder;
        cmds[2] = (byte)powerWay;
        cmds[3] = (byte)ehh;
        cmds[4] = (byte)delay;
        sendPacket(cmds);
        return defaultResult;
    }

    /**
     * sendECards
     * @param info  the <code>ECardInfo<code/> object info
     * @return send success state
     */
    private int setECardInfoCrc2(ECardInfo info) {
        // Each of the first ten cards gets a CRC chained over its name and then its content,
        // seeded with -1. The per-card CRCs are added in int arithmetic, which wraps. The total
        // goes out first, then the per-card CRCs.
        if (!isRemoteServiceReady("setECardInfoCrc0"))
            return defaultResult;
        ArrayList<Integer> eCardItemList = new ArrayList<Integer>();
        List<ECardInfoItem> eCardInfoList = info.getItemsECard();

        int ecardTotalCrc = 0;

        for(int i = 0;i < eCardInfoList.size() && i < 10;i++){
            int lastCrc = -1;
            lastCrc = CrcUtil.calculate(lastCrc,eCardInfoList.get(i).getName());
            ecardTotalCrc += CrcUtil.calculate(lastCrc,eCardInfoList.get(i).getContent());
        }

        sendECardsTotalCrc(eCardInfoList.size() ,ecardTotalCrc);
        setECardItems(eCardInfoList);
        return defaultResult;
    }

    /**
     * sendECards ，caution : n<=10
     * @param items e-card items read from sdk
     */
    private void setECardItems(List<ECardInfoItem> items) {
        // Packs four CRCs per 0x4C sub-2 packet, with byte 2 holding the one-based index of the
        // first card in it. A packet is sent at every fourth card or at the last. Example: 6 cards
        // give one packet with byte 2 = 1 and one with byte 2 = 5.
        logInfoSafely(TAG, "setECardItemCrc size: " + items.size());
        byte[] cmds = null;
        for(int i = 0;i < items.size() && i < 10;i++){
            int lastCrc = -1;
            //获取一条名片的crc计算结果
            lastCrc = CrcUtil.calculate(lastCrc,items.get(i).getName());
            int itemCrcResult = CrcUtil.calculate(lastCrc,items.get(i).getContent());
            logInfoSafely(TAG,"item " + i + " crc: " +
                    Integer.toHexString(itemCrcResult));
            //每条crc占4个字节，加上CMD、类型、序号，故此安排四条一组
            if(i%4 == 0){
                cmds = new byte[20];
                cmds[0] = (byte)0x4c;
                cmds[1] = (byte)0x02;
                cmds[2] = (byte) (i + 1);
                cmds[3] = (byte)0x00;
                for(int j = 4;j < 20;j++){
                    cmds[j] = 0x00;
                }
                logInfoSafely(TAG,"item " + i + " init value");
            }
            byte[] temp = ByteUtil2.hexToBytes(Integer.toHexString(itemCrcResult));
            byte[] sendByte = ByteUtil2.reverseBytes(temp,temp.length);

            for(int j = 0;j < sendByte.length && j< 4;j++){
                cmds[(i%4)*4 + j + 4] = sendByte[j];
            }
            logInfoSafely(TAG,"item " + i + " hex: " + ByteFormat.toHex(cmds));
            //3的时候发送，或者最后一个的时候发送
            if(i%4 == 3){
                logInfoSafely(TAG,"item " + i + " send hex: " + ByteFormat.toHex(cmds));
                sendPacket(cmds);
            } else if(i == items.size()-1){
                logInfoSafely(TAG, "item " + i + " send hex: " + ByteFormat.toHex(cmds));
                sendPacket(cmds);
            }
        }
    }

    /**
     * 开启特征通知并写入通知描述符
     *
     * @param gatt the characteristic
     * @param enabled the enabled
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic gatt, boolean enabled)
    {
        // Enables notifications locally and then writes the CCCD; completion comes back in
        // onDescriptorWrite. The descriptor is written even if the local call returned false.
        try {
            if ((bluetoothAdapter == null) || (bluetoothGatt == null)) {
                logErrorSafely(TAG, "BluetoothAdapter not initialized");
                return;
            }
            boolean setResult = bluetoothGatt.setCharacteristicNotification(gatt, enabled);
            logInfoSafely(TAG, String.format(LOG_FORMAT,
                    gatt.getUuid().toString(), String.valueOf(enabled), String.valueOf(setResult)));
            BluetoothGattDescriptor descriptor = gatt.getDescriptor(UUID.fromString(BleFlags.CLIENT_CONFIG_DESCRIPTOR_UUID));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean writeResult = bluetoothGatt.writeDescriptor(descriptor);
                logInfoSafely(TAG, "descriptor result: " + writeResult);
            }
            logInfoSafely(TAG, "descriptor " + descriptor);
        } catch (Exception e) {
            logErrorSafely(TAG, "setCharacteristicNotification exception: " + e.getMessage());
        }
    }

    /**
     * Sends a card name as 0x4C sub-4 packets of 15 bytes, at most four of them. Byte 3 holds name
     * length / 15 + 1 even when fewer are sent. Example: 30 bytes give 3, the third packet empty;
     * 70 bytes give 5 but only four packets go out.
     */
    private int setECardItemContent(ECardInfoItem items,boolean startRsp) {
        if (!isRemoteServiceReady("setECardItemContent0"))
            return defaultResult;
        int row = items.getEcardId() % 16;
        String content = items.getName();
        if (content == null || "".equals(content)) {
            return defaultResult;
        }
        try {
            byte[] bs = content.getBytes(StandardCharsets.UTF_8);
            int seq = bs.length / 15 + 1;
            int smsCmdSeq = 0;
            while (smsCmdSeq < seq && smsCmdSeq < 4) {
                byte[] smsCmds = new byte[20] ;
                smsCmds[0] = (byte)0x4c;
                smsCmds[1] = (byte)0x04;
                smsCmds[2] = (byte)row;
                smsCmds[3] = (byte)seq;
                smsCmds[4] = (byte)(smsCmdSeq + 1);
                int smsCmdLen = bs.length - smsCmdSeq * 15;
                if (smsCmdLen > 15) {
                    smsCmdLen = 15;
                }
                System.arraycopy(bs, smsCmdSeq * 15,smsCmds, 5, smsCmdLen);
                smsCmdSeq++;
                sendPacket(smsCmds);
            }
        } catch (Exception e) {
            logWarnSafely(TAG, "exception: " + e.getMessage());
        }
        return defaultResult;
    }

    /**
     * 计算短信回复的crc总和并发送到设备, 最多计算5条
     *
     * @param info  the <code>SmsRspInfo<code/> object info
     * @return send success or not
     */
    private int setSmsRspInfoCrc2(SmsRspInfo info) {
        // Adds the CRCs of up to five reply texts, each seeded with -1, then sends the total and
        // the per-item CRCs.
        if (!isRemoteServiceReady("setSmsRspInfoCrc0"))
            return defaultResult;
        ArrayList<Integer> smsItemList = new ArrayList<Integer>();
        List<SmsRspInfoItem> smsRspInfoList = info.getItems();
        int smsTotalCrcEDU = 0;

        for(int i = 0;i < smsRspInfoList.size() && i < 5;i++){
            smsTotalCrcEDU += CrcUtil.calculate(-1,smsRspInfoList.get(i).getContent());
        }

        setSmsRspTotalCrc(smsRspInfoList.size() ,smsTotalCrcEDU);
        sendSmsRspItemCrc(smsRspInfoList);
        return defaultResult;
    }

    /**
     * Sets uuids.
     *
     * @param hmCs the hm cs
     * @param hmBg the hm bg
     * @param hmBb the hm bb
     * @return the int
     */
    private int setUuids(String[] hmCs,String[] hmBg,boolean hmBb) {
        // Only stores the lists; they apply at the next service discovery.
        logInfoSafely(TAG, "setUuid0 " + hmBb);
        characteristicUuids = hmCs;
        backgroundUuids = hmBg;
        bondRequested = hmBb;
        return authResult;
    }

    /**
     * Adds the cmd list.
     *
     * @param cmds the cmds
     */
    private boolean writeBleCmd(byte[] cmds, boolean hmAdd) {
        // Queues a packet unless a rule drops it: not connected, 0xc6 in silence mode, or a1 and
        // f1 to ff, except fa, during history sync. A new 0x49 packet first removes any queued
        // 0x49, which setPhoneMac2 and sendPhoneVolume2 both use.
        String hmCur = Integer.toHexString(cmds[0] & 0xff);
        if (!isDeviceConnected()) {
            logErrorSafely(TAG, "writeBleCmd : connect state is false, drop cmd "
                    + ByteFormat.toHex(cmds));
            return false;
        }
        String[] hmArr = new String[]{"c6"};
        if (silenceMode && hmCur.equalsIgnoreCase(hmArr[0])) {
            logInfoSafely(TAG, "writeBleCmd : silence mode, not allow cmd "
                    + ByteFormat.toHex(cmds));
            return false;
        }
        hmArr = new String[]{"a1","f1","f2","f3",
                "f4","f5","f6","f7","f8","f9","fb",
                "fc","fd","fe","ff"};
        if (historySyncRequested) {
            for (String hmB :hmArr
                    ) {
                if (hmCur.equalsIgnoreCase(hmB)) {
                    logInfoSafely(TAG, "writeBleCmd : sync history mode, not allow cmd "
                            + ByteFormat.toHex(cmds));
                    return false;
                }
            }
        }
        if (hmCur.equalsIgnoreCase("49")) {
            // Iterating a synchronized list requires holding its lock, otherwise the command
            // thread could change it during the walk.
            synchronized (cmdList) {
                Iterator<byte[]> it = cmdList.iterator();
                while (it.hasNext()) {
                    byte[] temp = it.next();
                    String slaveData = Integer.toHexString(temp[0] & 0xff);
                    if (slaveData.equalsIgnoreCase("49")) {
                        it.remove();
                        logInfoSafely(TAG, "writeBleCmd remove pre cmd : "
                                + ByteFormat.toHex(temp));
                    }
                }
            }
        }
        logInfoSafely(TAG, "writeBleCmd add " + ByteFormat.toHex(cmds));
        // true puts the packet at the head so it is written next; false appends it.
        if (hmAdd) {
            cmdList.add(0, cmds);
        } else {
            cmdList.add(cmds);
        }
        return true;
    }

    /**
     * Broadcast action.
     *
     * @param action the action
     */
    private void broadcastAction(final String action) {
        // Moves work from the GATT callback thread to bleReceiver on the main thread.
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Broadcast update.
     *
     * @param action         the action
     * @param characteristic the characteristic
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        // Builds the extra that handleCommand parses. A heart-rate characteristic yields one
        // decimal value; anything else yields two hex digits and a space per byte. An empty value
        // adds no extra, and handleCommand then returns on null.
        try {
            final Intent intent = new Intent(action);
            // This is special handling for the Heart Rate Measurement profile.
            if (UUID.fromString(BleFlags.HEART_RATE_UUID).equals(characteristic.getUuid())) {
                int flag = characteristic.getProperties();
                int format = -1;
                if ((flag & 0x01) != 0) {
                    format = BluetoothGattCharacteristic.FORMAT_UINT16;
                    logDebugSafely(TAG, "Heart rate format UINT16.");
                } else {
                    format = BluetoothGattCharacteristic.FORMAT_UINT8;
                    logDebugSafely(TAG, "Heart rate format UINT8.");
                }
                final Integer value = characteristic.getIntValue(format, 1);
                logDebugSafely(TAG, String.format("Received heart rate: %d", value));
                intent.putExtra(IntentKeys.EXTRA_DATA, String.valueOf(value.intValue()));
            } else {
                // For all other profiles, writes the data formatted in HEX.
                final byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    final StringBuilder stringBuilder = new StringBuilder(data.length);
                    for (byte byteChar : data) {
                        stringBuilder.append(String.format("%02X ", byteChar));
                    }
                    intent.putExtra(IntentKeys.EXTRA_DATA, new String(stringBuilder.toString()));
                }
            }
            sendBroadcast(intent);
        } catch (Exception e) {
            logWarnSafely(TAG, "broadcastUpdate exception: " + e.getMessage());
        }
    }

    /**
     * 认证设备.
     * @param name       device name
     * @param address    device address
     */
    private void authDevice(final String name, final String address) {
        // Skips the server while the stored flag is 0 and the last success is under 24 h old.
        // Example: success stored at 10:00 suppresses requests until 10:00 the next day. The
        // client receives authResult in that case.
        int authFlag = (int) PrefUtil.get("DEVICE_AUTH_FLAG" + address, 0);

        long l = (long) PrefUtil.get("DEVICE_AUTH_EXPIRE" + address, 0L);
        l = l + 24 * 60 * 60 * 1000;
        logWarnSafely(TAG, address + " auth_flag " + authFlag + ", compare "
                + System.currentTimeMillis() + ", expire time : " + l);
        if (authFlag == 0 && System.currentTimeMillis() < l) {
            logWarnSafely(TAG, address + " cancel auth device request while before expire time : " + l);
            try {
                if (serviceCallback != null) {
                    serviceCallback.onAuthDeviceResult(authResult);
                }
            } catch (Exception e) {
                logWarnSafely(TAG, "authDevice exception: " + e.getMessage());
            }
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("action_cmd", "gear_auth");
            json.put("seq_id", String.valueOf(System.currentTimeMillis()));
            json.put("version", ByteFormat.getVersion());

            JSONObject body = new JSONObject();
            body.put("tid", "");
            body.put("mac_id", address);
            // The name is URL-encoded before it goes into the body.
            body.put("device_name", Uri.encode(name));
            body.put("vid", vendorId);
            body.put("phone_id", ByteFormat.getPhoneId(this));
            body.put("phone_name", ByteFormat.getPhoneName());
            body.put("phone_os", ByteFormat.getPhoneOs(this));
            json.put("body", body);
        } catch (Exception e) {
            logWarnSafely(TAG, "authDevice exception: " + e.getMessage());
        }
        final String hmUrl = new ConfigReader(this).read("JySDK.xml").get("auth_url");
        logWarnSafely(TAG, "gear_auth url " + hmUrl);
        logWarnSafely(TAG, "gear_auth req " + json.toString());

        HttpUtil2.post(hmUrl, json, new HttpUtil2.HttpCallback() {
            @Override
            public void onResponse(int code, String response) {
                logWarnSafely(TAG, "gear_auth " + code + " " + response);
                try {
                    // A non-200 HTTP status is reported as the result; a 200 reply is parsed, and
                    // then authResult, not the device flag, is reported.
                    if (code != 200) {
                        if (serviceCallback != null) {
                            serviceCallback.onAuthDeviceResult(code);
                        }
                        return;
                    }
                    JSONObject json = new JSONObject(response);
                    parseAuthResponse(json, address);

                    if (serviceCallback != null) {
                        serviceCallback.onAuthDeviceResult(authResult);
                    }
                } catch (Exception e) {
                    logWarnSafely(TAG, "authDevice exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 解析设备认证结果并保存认证标志或过期时间
     * @param json    服务器返回的结果
     * @param address 设备地址
     */
    private void parseAuthResponse(JSONObject json, String address) {
        // A non-zero auth_flag is stored and the GATT is closed. A zero or missing flag stores the
        // current time, which starts authDevice's 24 h skip window.
        try {
            JSONObject body = json.getJSONObject("body");
            if (body.has("auth_flag")) {
                authFlag = (int) json.getJSONObject("body").get("auth_flag");
                logWarnSafely(TAG, address + " auth_flag : " + authFlag);
                PrefUtil.put("DEVICE_AUTH_FLAG" + address, authFlag);
                if (authFlag != 0) {
                    closeGatt();
                } else {
                    long l = System.currentTimeMillis();
                    PrefUtil.put("DEVICE_AUTH_EXPIRE" + address, l);
                    logWarnSafely(TAG, address + " set expire time : " + l);
                }
            } else {
                long l = System.currentTimeMillis();
                PrefUtil.put("DEVICE_AUTH_EXPIRE" + address, l);
                logWarnSafely(TAG, address + " set expire time without auth_flag : " + l);
            }
        } catch (NumberFormatException e) {
            logWarnSafely(TAG, "exception: " + e.getMessage());
        } catch (JSONException e) {
            logWarnSafely(TAG, "exception: " + e.getMessage());
        }
    }

    /**
     * 把消息分包发送到设备
     *
     * @param seq        消息标识，与上一条相同时不再发送
     * @param type       消息类型
     * @param msgTitle   Title
     * @param content    Content
     */
    private boolean handleNotification(String seq, int type, String msgTitle, String content) {
        // Sends a notification as 0x12 packets after rejecting a repeat of the last sequence id.
        // Packet 1 carries the type and a four-digit id, packet 2 up to 17 title bytes, and later
        // packets 17-byte slices of the content.
        if (seq != null && !seq.isEmpty() && lastResponse.equals(seq)) {
            //相同消息标识已存在
            logErrorSafely(TAG, "same nl_id , id:" + lastResponse +
                    " , nl_id ：" + seq + ",type:" + type + ",title:" + msgTitle + " , content :" + content);
            return false;
        } else {
            logErrorSafely(TAG, "not same nl_id , id:" + lastResponse +
                    " , nl_id ：" + seq + ",type:" + type + ",title:" + msgTitle + " , content :" + content);
            lastResponse = seq;
        }
        int nlen = content.getBytes().length;
        //计算packet的个数
        expectedSequence = 2;
        // Example: 40 content bytes give 40 / 17 + 1 = 3 content packets and 5 in total, 34 bytes
        // give 4, and empty content gives 3 with an empty third packet. The two inner branches
        // compute the same value.
        if (nlen % 17 == 0) {
            //如果len = 0,通知为提醒包
            if (nlen == 0) {
                expectedSequence = 3;
            } else if (nlen / 17 <= 4) {
                expectedSequence += nlen / 17;
            } else {
                expectedSequence += nlen / 17;
            }

        } else {
            if (nlen / 17 + 1 <= 4) {
                expectedSequence += (nlen / 17 + 1);
            } else {
                expectedSequence += (nlen / 17 + 1);
            }
        }
        String eachWidth = nextSequenceNumber();
        BleConstants bleConstants;
        bleConstants = new BleConstants(eachWidth, type, 0,
                msgTitle, msgTitle, content);
        commandQueue.add(bleConstants);
        byte[] bytes = content.getBytes();
        for (int i = 1; i <= expectedSequence; i++) {
            Log.i(TAG, "i： " + i);
            byte[] cmds = new byte[20];
            cmds[0] = (byte) 0x12;
            cmds[1] = (byte) expectedSequence;
            cmds[2] = (byte) i;

            // Packet 1 holds the total in byte 1, the index in byte 2, zero in byte 3, the type in
            // byte 4 and the id in bytes 5 to 8.
            if (i == 1) {
                cmds[3] = 0x00;
                cmds[4] = (byte) type;
                byte[] s = eachWidth.getBytes();
                System.arraycopy(s, 0, cmds, 5, s.length);

            } else if (i == 2) {
                byte[] tilte = msgTitle.getBytes();
                System.arraycopy(tilte, 0, cmds, 3, Math.min(tilte.length, 17));
            } else {
                if (nlen > 0) {
                    int e = (i - 3) * 17 + 17;
                    int dec = (nlen - (i - 3) * 17);
                    // Slice i runs from (i - 3) * 17 for up to 17 bytes, so the last slice takes
                    // the remainder.
                    int len = (((dec > 17)) ? e : (i - 3) * 17 + dec);
                    byte[] contents = Arrays.copyOfRange(bytes, (i - 3) * 17, len);
                    System.arraycopy(contents, 0, cmds, 3, contents.length);
                }
            }
            Log.i(TAG, "发送内容： " + ByteFormat.toHex(cmds));
            sendPacket(cmds);
        }
        return true;
    }

    /**
     * Walks the advertising fields, each a length byte followed by a type and data. For the first
     * manufacturer field, type 0xFF, whose two marker bytes match the characters the code checks,
     * it copies the 9 bytes that start 10 after the length byte. Otherwise the result stays
     * zero-filled.
     */
    public static byte[] extractPayload(String vendorId, byte[] data) {
        byte[] payload = new byte[9];
        int i = 0;
        while (i < data.length && data[i] != 0) {
            int fieldLength = data[i] & 0xFF;
            if (i + 1 >= data.length) {
                break;
            }
            if ((data[i + 1] & 0xFF) == 0xFF) {
                // manufacturer specific data
                if (i + 3 < data.length && data[i + 2] == 'J' && data[i + 3] == 'Y'
                        && i + 10 + payload.length <= data.length) {
                    // copy only payload material
                    System.arraycopy(data, i + 10, payload, 0, 9);
                }
                break;
            } else {
                // The length counts type and data, so the next field starts length + 1 bytes on.
                // Example: a field at 0 with length 2 moves to 3.
                i = i + (fieldLength - 1) + 2;
            }
        }
        return payload;
    }

    /**
     * Returns the default zone's offset, daylight saving included, for the current instant, not
     * for the argument. Example: UTC+8 gives 28800000.
     */
    private int getTimeZoneOffset(long duration) {
        TimeZone tz = TimeZone.getDefault();
        return tz.getOffset(System.currentTimeMillis());
    }

    /**
     * Reports supported devices to a live client with fields from the extracted payload, each as a
     * little-endian hex pair, plus raw bytes 5 and 6 of the record. It can also start OTA or
     * reconnect the saved device.
     */
    private void onLeScan2(BluetoothDevice device, int rssi, byte[] scanRecord) {
        try {
            if (AdvParser.isSupportedDevice(scanRecord, null, false)) {
                // 蓝牙设备名称 通过广播获取
                String bleName = AdvParser.parseDeviceName(scanRecord);
                byte[] scanRecord2 = extractPayload(device.getAddress(), scanRecord);
                // 名称为空时使用设备名称
                if (bleName == null || bleName.isEmpty()) {
                    bleName = device.getName();
                }

                if (serviceCallback != null && serviceCallback.asBinder().isBinderAlive()) {
                    String s = ByteUtil2.byteToHex(scanRecord2[1]) + ByteUtil2.byteToHex(scanRecord2[0]);
                    String s2 = ByteUtil2.byteToHex(scanRecord2[3]) + ByteUtil2.byteToHex(scanRecord2[2]);
                    String s3 = ByteUtil2.byteToHex(scanRecord2[5]) + ByteUtil2.byteToHex(scanRecord2[4]);
                    String s4 = ByteUtil2.byteToHex(scanRecord2[7]) + ByteUtil2.byteToHex(scanRecord2[6]);
                    String s5 = ByteUtil2.byteToHex(scanRecord2[8]);
                    String s6 = ByteUtil2.byteToHex(scanRecord[5]) + ByteUtil2.byteToHex(scanRecord[6]);
                    serviceCallback.onScanCallback(bleName, device.getAddress(), rssi, s, s2, s3, s4, s5, s6);
                }
                /* Start OTA */
                if (ota.notifyEnabled && bleName.equalsIgnoreCase(deviceAddress.replace(":", ""))) {
                    logInfoSafely("BluetoothLeService", "connect ota device " + device.getAddress());
                    scanLeDevice(false);
                    String productCode = (String) PrefUtil.get("PRODUCT_CODE", "");
                    String targetFilePath = (getApplicationContext().getExternalFilesDir(IntentKeys.OTA_DIR_TYPE)).getPath() + "/" + productCode + IntentKeys.OTA_FILE_SUFFIX;
                    ota.startOta(Ota.MODE_SINGLE, targetFilePath, device);
                } else if (ota.skipMacFilter && bleName.equalsIgnoreCase(deviceName)) {
                    logInfoSafely("BluetoothLeService", "connect ota device " + device.getAddress());
                    scanLeDevice(false);
                    String productCode = (String) PrefUtil.get("PRODUCT_CODE", "");
                    String targetFilePath = (getApplicationContext().getExternalFilesDir(IntentKeys.OTA_DIR_TYPE)).getPath() + "/" + productCode + IntentKeys.OTA_FILE_SUFFIX;
                    ota.startOta(Ota.MODE_SINGLE, targetFilePath, device);
                }

                /* Connect */
                if (discoveryPending) {
                    if (device.getAddress().equals(deviceAddress)) {
                        reconnectDevice(false);
                        logInfoSafely("BluetoothLeService", "b133 reconnectDevice " + reconnectCount + " times");
                    }
                }
            }
        } catch (Exception e) {
            logErrorSafely("BluetoothLeService", "onLeScan " + e.toString());
        }
    }

    /**
     * 0x08 with four bytes from intToBytes and four single bytes; the 08 and 88 replies report
     * onSetIdleTime.
     */
    private int sendIdleTime(int startTime, int year, int month, int day, int hour) {

        if (!isRemoteServiceReady("setIdleTime")) return defaultResult;
        byte[] bArr = new byte[20];
        byte[] bytes = ByteUtil2.intToBytes(startTime);

        bArr[0] = 8;
        bArr[1] = bytes[0];
        bArr[2] = bytes[1];
        bArr[3] = bytes[2];
        bArr[4] = bytes[3];
        bArr[5] = (byte) year;
        bArr[6] = (byte) month;
        bArr[7] = (byte) day;
        bArr[8] = (byte) hour;
        sendPacket(bArr);
        return defaultResult;
    }

    /**
     * 0x09 with eight single bytes; the 09 and 89 replies report onSetSleepTime.
     */
    private int sendSleepTime(int yersonTimeHour, int yersonTimeMin, int personTimeSec, int wakeTimeHour, int wakeTimeMin, int wakeTimeSec, int outSleep, int isOpen) {
        if (!isRemoteServiceReady("setSleepTime")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 9;
        bArr[1] = (byte) yersonTimeHour;
        bArr[2] = (byte) yersonTimeMin;
        bArr[3] = (byte) personTimeSec;
        bArr[4] = (byte) wakeTimeHour;
        bArr[5] = (byte) wakeTimeMin;
        bArr[6] = (byte) wakeTimeSec;
        bArr[7] = (byte) outSleep;
        bArr[8] = (byte) isOpen;
        sendPacket(bArr);
        return defaultResult;
    }

    /**
     * The first argument picks the command: 1 gives 0x10, 2 gives 0x16 and 12 gives 0x39. Any
     * other value leaves byte 0 zero. The second argument goes to byte 1.
     */
    private int sendDayDataRequest(int sportType, int day) {
        if (!isRemoteServiceReady("getDataByDay2")) {
            return defaultResult;
        }
        byte[] info2 = new byte[20];
        if (sportType == 1) {
            info2[0] = 16;
        } else if (sportType == 2) {
            info2[0] = 22;
        } else if (sportType == 12) {
            info2[0] = 57;
        }
        info2[1] = (byte) day;
        sendPacket(info2);
        return defaultResult;
    }

    /**
     * 0x19 with four time bytes, the on flag and interval % 255; example: 300 sends 45. Byte 7 is
     * always 1.
     */
    private int sendAutoHeartMode(boolean on, int open_hour, int open_min, int close_hour, int close_min, int interval, int open_reserve_byte) {

        if (!isRemoteServiceReady("setAutoHeartMode2")) return defaultResult;

        byte[] bArr = new byte[20];
        bArr[0] = 25;
        bArr[1] = (byte) open_hour;
        bArr[2] = (byte) open_min;
        bArr[3] = (byte) close_hour;
        bArr[4] = (byte) close_min;
        if (on) {
            bArr[5] = 1;
        } else {
            bArr[5] = 0;
        }
        bArr[6] = (byte) (interval % 255);
        bArr[7] = (byte) 1;
        sendPacket(bArr);
        return defaultResult;
    }

    /**
     * 0x26 with the flag and the two limits, one byte each; the 26 and A6 replies report the
     * result.
     */
    private int sendHeartRateArea(boolean on, int minHeartAlerm, int maxHeartAlerm) {
        if (!isRemoteServiceReady("setHeartRateArea")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 38;
        bArr[1] = (byte) (on ? 1 : 0);
        bArr[2] = (byte) minHeartAlerm;
        bArr[3] = (byte) maxHeartAlerm;
        sendPacket(bArr);
        return defaultResult;
    }

    /**
     * Arms the OTA path: the 0C reply to the device-info request it sends continues with
     * ota.checkOtaInfo.
     */
    private int requestOtaInfo(boolean notify) {
        if (!isRemoteServiceReady("getOtaInfo")) return defaultResult;
        inOtaMode = true;
        ota.notifyEnabled = notify;
        getDeviceInfo2();
        return defaultResult;
    }

    /**
     * 0x1E followed by at most 19 code bytes.
     */
    private int sendDeviceCode(byte[] deviceCode) {
        if (!isRemoteServiceReady("setDeviceCode0")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 30;
        for (int i = 0; i < deviceCode.length; i++) {
            if (i < 19) {
                int i2 = i + 1;
                bArr[i2] = deviceCode[i];
            }
        }
        sendPacket(bArr);
        return defaultResult;
    }

    /**
     * 0x2A with 1 in byte 1 when on, and the command in byte 2; the 2a reply reports the result.
     */
    private int sendEcgMode(boolean on, int command) {
        if (!isRemoteServiceReady("setEcgMode0")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 42;
        if (on) {
            bArr[1] = 1;
        }
        bArr[2] = (byte) command;
        sendPacket(bArr);
        return defaultResult;
    }

    /**
     * 0x31 with four start bytes from intToBytes and six single bytes; the 31 reply reports
     * onSetReminder.
     */
    private int sendReminder(int startTime, int reminderType, int second, int durationHour, int durationMin, int interval, int duration) {
        if (!isRemoteServiceReady("setReminder0")) {
            return defaultResult;
        }
        byte[] bArr = new byte[20];
        bArr[0] = 49;
        byte[] bytes = ByteUtil2.intToBytes(startTime);
        bArr[1] = bytes[0];
        bArr[2] = bytes[1];
        bArr[3] = bytes[2];
        bArr[4] = bytes[3];
        bArr[5] = (byte) reminderType;
        bArr[6] = (byte) second;
        bArr[7] = (byte) durationHour;
        bArr[8] = (byte) durationMin;
        bArr[9] = (byte) interval;
        bArr[10] = (byte) duration;
        sendPacket(bArr);
        return defaultResult;
    }

    /**
     * Each call cancels the sport task posted before it. A burst of records inside handlerDelay
     * therefore gives one callback, for the last record. With flag false the old task is still
     * cancelled and the new one is only stored.
     */
    private void scheduleSportDataCallback(String[] args, boolean flag) {
        if (notifyTask != null) {
            delayHandler.removeCallbacks(notifyTask);
        }
        notifyTask = new ArgRunnable() {
            private String[] args;

            @Override
            public void run() {
                if (serviceCallback != null) {
                    try {
                        long dateStamp = Integer.parseInt(args[4] + args[3] + args[2] + args[1], 16) - timeOffset / 1000;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        String recordTime = sdf.format(new Date(dateStamp * 1000L + 0));
                        serviceCallback.onGetMultipleSportData(2, recordTime, Integer.parseInt(args[5], 16) & 0xf, ((Integer.parseInt(args[6], 16) << 4) + (Integer.parseInt(args[5], 16) >> 4)));
                    } catch (RemoteException e3) {
                        logWarnSafely("BluetoothLeService", "exception: " + e3.getMessage());
                    }
                }
            }

            @Override
            public ArgRunnable withArgs(String... args) {
                this.args = args;
                return this;
            }
        }.withArgs(args);

        if (flag) {
            delayHandler.postDelayed(notifyTask, handlerDelay);
        }
    }

    /**
     * 0x41 with the four values in bytes 1 to 4; the 41 reply triggers onEditDeviceDialCustom.
     */
    private int sendDialCustom(int dialStyle, int dialStyleColor, int textColor, int textPosition) {
        if (!isRemoteServiceReady("editDeviceDialCustom0")) {
            return defaultResult;
        }
        byte[] commands = new byte[20];
        commands[0] = 65;
        commands[1] = (byte) dialStyle;
        commands[2] = (byte) dialStyleColor;
        commands[3] = (byte) textColor;
        commands[4] = (byte) textPosition;
        sendPacket(commands);
        return defaultResult;
    }

    /**
     * 0x44 with two bytes from intToBytes, three single bytes and the on flag in byte 7.
     */
    private int sendFemaleReminder(boolean open, int startHour, int startMin, int startSec, int timeDaly, int type) {
        if (!isRemoteServiceReady("setFemaleReminder0")) return defaultResult;
        byte[] bytes = new byte[20];
        bytes[0] = 68;
        byte[] daysByte = ByteUtil2.intToBytes(startHour);
        bytes[1] = daysByte[0];
        bytes[2] = daysByte[1];

        bytes[3] = (byte) startMin;
        bytes[4] = (byte) startSec;
        bytes[5] = (byte) timeDaly;
        bytes[6] = (byte) type;
        if (open) bytes[7] = (byte) 1;
        else bytes[7] = (byte) 0;
        sendPacket(bytes);
        return defaultResult;
    }

    /**
     * Sends each contact, flagging the last so its final name packet carries the extra end bit.
     */
    private int sendContactInfo(ContactInfo contactInfo) {
        if (!isRemoteServiceReady("setContactInfo0")) {
            return defaultResult;
        }
        List<ContactInfoItem> items = new ArrayList<>();
        items = contactInfo.getItemsContact();
        for (int i = 0; i < items.size(); i++) {
            ContactInfoItem item = items.get(i);
            sendContactItem(item, i == items.size() - 1);
        }
        return defaultResult;
    }

    /**
     * Sends a 0x47 number packet and then up to three 18-byte name packets. Byte 1 keeps the id
     * modulo 16 in the high nibble. The low nibble holds the piece number 1 to 3, plus 4 on the
     * last piece and 8 more for the last contact. Example: id 3, a 20-byte name, last contact:
     * 0x30, 0x31, 0x3E.
     */
    private int sendContactItem(ContactInfoItem item, boolean isLastItem) {
        if (!isRemoteServiceReady("setContactItem0")) {
            return defaultResult;
        }
        int contactId = item.getContactId();
        String phoneNum = item.getPhoneNum();
        String contactName = item.getContactName();

        byte[] bArr = new byte[20];
        bArr[0] = 71;
        int contactInfo = ((int) ((byte) (contactId % 16))) << 4;
        bArr[1] = (byte) contactInfo;
        byte[] phoneNumBytes = phoneNum.getBytes();
        for (int i2 = 0; i2 < phoneNumBytes.length; i2++) {
            if (i2 < 18) {
                bArr[i2 + 2] = phoneNumBytes[i2];
            }
        }
        sendPacket(bArr);
        try {
            byte[] contactNameBytes = contactName.getBytes(StandardCharsets.UTF_8);
            int maxSplitLength = 3;
            int maxSingleNameLength = 18;
            int maxPacketSize = 20;
            int packetMask = maxPacketSize;
            int totalPackets = (contactNameBytes.length / maxSingleNameLength) + 1;
            int mod = 1;
            for (int i = 0; i < totalPackets && i < maxSplitLength; i++) {
                byte[] contactNameBytesNew = new byte[packetMask];
                contactNameBytesNew[0] = 71;
                // 名称的最后一包带结束标记，最后一个联系人再加上 0x8
                if ((i == (contactNameBytes.length / maxSingleNameLength)) || (i == 2)) {
                    if (isLastItem) contactNameBytesNew[1] = (byte) ((byte) mod | contactInfo | 12);
                    else contactNameBytesNew[1] = (byte) ((byte) mod | contactInfo | 4);
                } else {
                    contactNameBytesNew[1] = (byte) ((byte) mod | contactInfo);
                }
                int newLength = contactNameBytes.length - (i * maxSingleNameLength);
                if (newLength > maxSingleNameLength) {
                    newLength = maxSingleNameLength;
                }
                System.arraycopy(contactNameBytes, i * maxSingleNameLength, contactNameBytesNew, 2, newLength);
                sendPacket(contactNameBytesNew);
                mod++;

            }

        } catch (Exception e3) {
            logWarnSafely("BluetoothLeService", "exception: " + e3.getMessage());
        }
        return defaultResult;
    }

    /**
     * Each card is sent as its name packets, sub-command 4, followed by its content packets,
     * sub-command 5.
     */
    private int sendECardInfo(ECardInfo eCardInfo) {
        if (!isRemoteServiceReady("setECardInfoContent0")) {
            return defaultResult;
        }
        List<ECardInfoItem> itemsECard = new ArrayList<>();
        itemsECard = eCardInfo.getItemsECard();
        for (int i = 0; i < itemsECard.size(); i++) {
            setECardItemContent(itemsECard.get(i), i == itemsECard.size() - 1);
            sendECardItemContent(itemsECard.get(i), i == itemsECard.size() - 1);
        }
        return defaultResult;
    }

    /**
     * Content goes out as 0x4C sub-5 packets of 15 bytes, counted from at most 330 bytes plus one.
     * Example: 30 bytes give 3 packets, the last empty, and any content of 330 bytes or more gives
     * 23.
     */
    private int sendECardItemContent(ECardInfoItem eCardInfoItem, boolean isLastItem) {
        if (!isRemoteServiceReady("setECardItemContent0")) {
            return defaultResult;
        }
        int eCardId = eCardInfoItem.getEcardId() % 16;
        String content = eCardInfoItem.getContent();
        if (content == null || content.isEmpty()) return defaultResult;
        try {
            byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);

            int packetMaxLength = 15;
            int maxContentLength = 330;
            int maxPacketSize = 20;
            int currentMaxLength = contentBytes.length > maxContentLength ? maxContentLength : contentBytes.length;
            int totalPackets = currentMaxLength / packetMaxLength; // 计算总共需要发送的数据包数
            for (int i = 0; i < totalPackets + 1; i++) {
                byte[] contentBytesNew = new byte[maxPacketSize];
                contentBytesNew[0] = 76;
                contentBytesNew[1] = (byte) (5);
                contentBytesNew[2] = (byte) (eCardId);
                contentBytesNew[3] = (byte) (totalPackets + 1);
                contentBytesNew[4] = (byte) (i + 1);
                int newLength = contentBytes.length - (i * packetMaxLength);
                if (newLength > packetMaxLength) {
                    newLength = packetMaxLength;
                }
                System.arraycopy(contentBytes, i * packetMaxLength, contentBytesNew, 5, newLength);
                sendPacket(contentBytesNew);
            }
        } catch (Exception e3) {
            logWarnSafely("BluetoothLeService", "exception: " + e3.getMessage());
        }
        return defaultResult;
    }

    /**
     * Sends every reply text through sendSmsRspItem.
     */
    private int sendSmsRspInfo(SmsRspInfo smsRspInfo) {
        if (!isRemoteServiceReady("setSmsRspInfoContent0")) {
            return defaultResult;
        }
        List<SmsRspInfoItem> items = new ArrayList<>();
        items = smsRspInfo.getItems();
        for (int i = 0; i < items.size(); i++) {
            SmsRspInfoItem eSmsRspInfoItem = items.get(i);
            sendSmsRspItem(eSmsRspInfoItem, i == items.size() - 1);
        }
        return defaultResult;
    }

    /**
     * Like sendECardItemContent with command 0x4D, sub-command 4 and a 120-byte cap. Example: 40
     * bytes give 40 / 15 + 1 = 3 packets.
     */
    private int sendSmsRspItem(SmsRspInfoItem eSmsRspInfoItem, boolean isLastItem) {
        if (!isRemoteServiceReady("setSmsRspItem0")) {
            return defaultResult;
        }
        int smsId = eSmsRspInfoItem.getSmsRspId() % 16;
        String content = eSmsRspInfoItem.getContent();
        if (content == null || content.isEmpty()) return defaultResult;
        try {
            byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);

            int packetMaxLength = 15;
            int maxContentLength = 120;
            int maxPacketSize = 20;
            int currentMaxLength = contentBytes.length > maxContentLength ? maxContentLength : contentBytes.length;
            int totalPackets = currentMaxLength / packetMaxLength; // 计算总共需要发送的数据包数
            for (int i = 0; i < totalPackets + 1; i++) {
                byte[] contentBytesNew = new byte[maxPacketSize];
                contentBytesNew[0] = 77;
                contentBytesNew[1] = (byte) (4);
                contentBytesNew[2] = (byte) (smsId);
                contentBytesNew[3] = (byte) (totalPackets + 1);
                contentBytesNew[4] = (byte) (i + 1);
                int newLength = contentBytes.length - (i * packetMaxLength);
                if (newLength > packetMaxLength) {
                    newLength = packetMaxLength;
                }
                System.arraycopy(contentBytes, i * packetMaxLength, contentBytesNew, 5, newLength);
                sendPacket(contentBytesNew);
            }
        } catch (Exception e3) {
            logWarnSafely("BluetoothLeService", "exception: " + e3.getMessage());
        }
        return defaultResult;
    }

    /**
     * Returns whatever ota.translateBmpToBin returns; no packet is queued.
     */
    private String requestChatgptReply(String question, String url, String EncodingAESKey, int lang, int latitude, int longitude, int gpsTime, int airQuality, int temperature, int text_color, int shadow_color, int weatherType_Total, int weatherType_seperate, int dataType, int spaceHigh, int spaceLength) {
        return ota.translateBmpToBin(question, url, EncodingAESKey, lang, latitude, longitude, gpsTime, temperature, text_color, airQuality, shadow_color, weatherType_Total, weatherType_seperate, dataType, spaceHigh, spaceLength);
    }

    /**
     * Sends 0x4F packets of 17 bytes, with the type in byte 1 and a one-based index in byte 2,
     * then an end packet with index 255. The cap is 384 bytes, or 1600 for type 1. Example: 40
     * bytes give 17, 17 and 6 bytes, then the end packet.
     */
    private int sendChatgptContent(int contentType, String content) {
        if (!isRemoteServiceReady("setChatgptContent")) {
            return defaultResult;
        }
        if (content == null || content.isEmpty()) {
            return defaultResult;
        }
        int maxContentLength = 384;
        try {
            int maxPacketSegmentLength = 17;
            int maxPacketSize = 20;
            if (contentType == 1) {
                maxContentLength = 1600;
            }
            byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
            int currentMaxLength = contentBytes.length > maxContentLength ? maxContentLength : contentBytes.length;
            int totalPackets = currentMaxLength / maxPacketSegmentLength + 1; // 计算总共需要发送的数据包数

            for (int i = 0; i < totalPackets; i++) {
                byte[] contentBytesNew = new byte[maxPacketSize];
                contentBytesNew[0] = 79;
                contentBytesNew[1] = (byte) (contentType);
                contentBytesNew[2] = (byte) (i + 1);
                int newLength = contentBytes.length - (i * maxPacketSegmentLength);
                if (newLength > maxPacketSegmentLength) {
                    newLength = maxPacketSegmentLength;
                }
                System.arraycopy(contentBytes, i * maxPacketSegmentLength, contentBytesNew, 3, newLength);
                sendPacket(contentBytesNew);
                // 最后一包之后发送结束包
                if (i + 1 == totalPackets) {
                    byte[] contentBytesNewLast = new byte[maxPacketSize];
                    contentBytesNewLast[0] = 79;
                    contentBytesNewLast[1] = (byte) (contentType);
                    contentBytesNewLast[2] = (byte) (255);
                    sendPacket(contentBytesNewLast);
                    break;
                }
            }
        } catch (Exception e3) {
            logWarnSafely("BluetoothLeService", "exception: " + e3.getMessage());
        }
        return defaultResult;
    }

    /**
     * 0x23 with 1 or 0, queued at the head; the 23 and A3 replies report onSetBloodPressureMode.
     */
    private int sendIdleFlag(boolean isEnable) {
        if (!isRemoteServiceReady("setIdleTime")) return defaultResult;
        byte[] bArr = new byte[20];
        bArr[0] = 35;
        bArr[1] = (byte) (isEnable ? 1 : 0);
        writeBleCmd(bArr, true);
        return defaultResult;
    }

    /**
     * 0x25 with the day in byte 1; records come back in 25 replies and an A5 reply with FF ends
     * the data.
     */
    private int requestMultipleSportDataByDay(int day) {
        if (!isRemoteServiceReady("getMultipleSportDataByDay")) {
            return defaultResult;
        }
        byte[] info2 = new byte[20];
        info2[0] = 37;
        info2[1] = (byte) day;
        sendPacket(info2);
        return defaultResult;
    }

    /**
     * Same debounce as scheduleDayDataEnd for temperature data, reporting type 12 with the last
     * packet's time.
     */
    private void scheduleDayDataEnd2(String[] args, boolean isNormal) {
        if (dayDataEndTask != null) {
            delayHandler.removeCallbacks(dayDataEndTask);
        }
        dayDataEndTask = new ArgRunnable() {

            private String[] args;

            @Override
            public void run() {
                if (serviceCallback != null) {
                    try {
                        long dateStamp = Integer.parseInt(args[4] + args[3] + args[2] + args[1], 16) - timeOffset / 1000;
                        serviceCallback.onGetDataByDayEnd(12, dateStamp);
                    } catch (RemoteException e3) {
                        logWarnSafely("BluetoothLeService", "exception: " + e3.getMessage());
                    }
                }
            }

            @Override
            public ArgRunnable withArgs(String... args) {
                this.args = args;
                return this;
            }
        }.withArgs(args);
        if (isNormal) {
            delayHandler.postDelayed(dayDataEndTask, handlerDelay);
        }
    }

    /**
     * 0x49 with four single bytes. Only the latest queued 0x49 packet survives, so a queued
     * setPhoneMac2 packet is replaced as well.
     */
    private int sendPhoneVolume2(int isMuteOn, int isVibrateOn, int volume, int keepTime) {
        if (!isRemoteServiceReady("sendPhoneVolume0")) {
            return defaultResult;
        }
        byte[] commands = new byte[20];
        commands[0] = 73;
        commands[1] = (byte) isMuteOn;
        commands[2] = (byte) isVibrateOn;
        commands[3] = (byte) volume;
        commands[4] = (byte) keepTime;
        sendPacket(commands);
        return defaultResult;
    }

    /**
     * 0x4C sub-1 with the card count, capped at 10, and up to four reversed CRC bytes in bytes 3
     * to 6.
     */
    private void sendECardsTotalCrc(int size, int ieCardTotalCrcCode) {
        logInfoSafely("BluetoothLeService", "setECardsTotalCrc start: " + Integer.toHexString(ieCardTotalCrcCode));
        byte[] bArr = new byte[20];
        bArr[0] = 76;
        bArr[1] = (byte) (0X01);
        bArr[2] = (byte) (size > 10 ? 10 : size);
        byte[] b5 = ByteUtil2.hexToBytes(Integer.toHexString(ieCardTotalCrcCode));
        byte[] bytes = ByteUtil2.reverseBytes(b5, b5.length);
        for (int i4 = 0; i4 < bytes.length; i4++) {
            if (i4 < 4) {
                bArr[i4 + 3] = bytes[i4];
            }
        }
        logInfoSafely("BluetoothLeService", "setECardsTotalCrc end: " + ByteFormat.toHex(bArr));
        sendPacket(bArr);
    }

    /**
     * Packs the CRCs of the first five texts, seed 0xFFFFFFFF, into 0x4D sub-2 packets of four.
     * Item 4 starts a new packet with byte 2 = 5 and goes into its first slot.
     */
    private void sendSmsRspItemCrc(List<SmsRspInfoItem> smsRspInfoItems) {
        logInfoSafely("BluetoothLeService", "setSmsRspItemCrc size: " + smsRspInfoItems.size());
        byte[] bArr = null;
        for (int i = 0; i < smsRspInfoItems.size(); i++) {
            if (i < 5) {
                int val = CrcUtil.calculate(0xFFFFFFFF, smsRspInfoItems.get(i).getContent());
                logInfoSafely("BluetoothLeService", "item " + i + " crc: " + Integer.toHexString(val));
                // 每包最多放 4 个 CRC
                if (i % 4 == 0) {
                    bArr = new byte[20];
                    bArr[0] = 77;
                    bArr[1] = (byte) (0X02);
                    bArr[2] = (byte) (i + 1);
                    bArr[3] = 0;
                    for (int j = 4; j < bArr.length; j++) {
                        bArr[j] = 0;
                    }
                    logInfoSafely("BluetoothLeService", "item " + i + " init value");
                }
                byte[] b5 = ByteUtil2.hexToBytes(Integer.toHexString(val));
                byte[] bytes = ByteUtil2.reverseBytes(b5, b5.length);
                int idxHead = i > 3 ? 0 : i;
                for (int j = 0; j < bytes.length; j++) {
                    if (j < 4) {
                        bArr[idxHead * 4 + 4 + j] = bytes[j];
                    }
                }
                if (i % 4 == 3) {
                    logInfoSafely("BluetoothLeService", "item " + i + " send hex: " + ByteFormat.toHex(bArr));
                    sendPacket(bArr);
                } else if (i == smsRspInfoItems.size() - 1) {
                    logInfoSafely("BluetoothLeService", "item " + i + " send hex: " + ByteFormat.toHex(bArr));
                    sendPacket(bArr);
                }
            }
        }
    }

    /**
     * Replaces ota with a new instance for each file update, passes the first argument as the
     * mode, and always returns 0. A null adapter or address throws to the caller.
     */
    private int startFileOta2(int buildNumber, String filePath) {
        logDebug("BluetoothLeService", "startFileOta0");
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        ota = new Ota(this);
        ota.startOta(buildNumber, filePath, device);
        return 0;
    }
}
