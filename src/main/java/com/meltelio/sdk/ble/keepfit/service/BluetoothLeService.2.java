package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import ble.BleFlags;
import ble.BleRecord;

import com.meltelio.sdk.ble.keepfit.aidl.AlarmInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.ContactInfo;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfo;
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfo;
import com.meltelio.sdk.ble.keepfit.aidl.Weather;
import config.BleConstants;
import upgrade.UpgradeActions;
import util.ByteFormat;
import util.ByteUtil2;
import util.ConfigReader;
import util.HttpUtil2;
import util.PrefUtil;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound service that keeps one BLE link to a band. Client calls arrive through the IRemoteService
 * binder; GATT events are turned into local broadcasts, and commands go out one at a time through
 * cmdList on a worker loop.
 */
public class BluetoothLeService extends Service {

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
    private static final String SDK_EXPIRE = "SDK_EXPIRE";
    private static final String DIAL_INFO_JSON = "DIALMARKET_JSON";
    private static final String DIAL_INFO_EXPIRE = "DIALMARKET_EXPIRE_TIMESTAMP";
    private static final String SDK_VERSION = "2.5.2";
    private static final int SDK_BUILD = 140;

    private static int connectStatus;
    private static int serviceDiscoveryStatus;
    private static Handler discoveryHandler;
    private static Runnable discoveryRunnable;
    private static Handler reconnectDeviceHandler;
    private static Runnable reconnectDeviceRunnable;
    private static Handler discoveryDelayHandler;
    private static Runnable discoveryDelayRunnable;
    private String appSecret;
    private byte[] lastCommand;
    private long lastActivityTime;
    private BleClientOption clientOption;
    private int timeOffset;
    private int connectMode;
    private int dialIndex;
    private String deviceAddress;
    private String deviceName;
    private Runnable scanRunnable;
    private Runnable connectRunnable;
    protected IServiceCallback serviceCallback;
    protected String vendorId;
    private String appId;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt bluetoothGatt = null;
    private boolean connected = false;
    private Thread workerThread = null;
    private long lastActionTime = 0L;
    public boolean forceDisconnect = false;
    private boolean disconnecting = false;
    private long lastDisconnectTime = 0L;
    private boolean userDisconnected = false;
    private boolean connectRequested = false;
    private final int maxPacketSize;
    private Handler handler;
    private int authFlag;
    private final IRemoteService.Stub binder;
    private final ArgRunnable callbackTask;
    private int authResult;
    private int bytesReceived;
    private int defaultResult;
    private boolean needReconnectDevice;
    private boolean needScanDevice;
    private boolean hasPendingRequest;
    private int dialStyle;
    private int gender;
    private int age;
    private int mtuSize;
    private boolean silenceMode;
    private boolean bConnectWhenBleOpen;
    private List<Weather> weatherList;
    private List<AlarmInfoItem> alarmList;
    private boolean wakeLockHeld;
    private PowerManager.WakeLock wakeLock;
    private int lastConnectionState;
    private boolean discoveryRunning;
    private final BluetoothGattCallback gattCallback;
    private HashMap<String, BluetoothGattService> gattServiceMap;
    private final Runnable connectTimeoutRunnable;
    private final ArrayList<BluetoothGatt> gattList;
    private String[] characteristicUuids;
    private String[] backgroundUuids;
    private boolean isDfuMode;
    private boolean inSyncMode;
    private boolean readyForCommand;
    private final List<byte[]> cmdList;
    private boolean bAutoReconnect;
    Runnable processStateChangingRunnable;
    private boolean bInitGattServices;
    private boolean bNeedReconnectWhenStart;
    private final BroadcastReceiver bleReceiver;
    private int otaProgress;
    private ArrayList<BleRecord> bleRecords;
    private String lastResponse;
    private final BluetoothAdapter.LeScanCallback leScanCallback;
    private int reconnectCount;
    private boolean isScanning;
    private int scanMode;
    private boolean bConnectingTimeOut;
    private boolean processCmdRunning;
    private int discoveryRetry;
    Runnable processCmdRunnable;
    private boolean syncRequested;
    private int durationFixed;
    private int reachFixed;
    private int killFixed;
    private final Runnable syncHistoryDataRunnableOnce;
    private boolean otaStarted;
    private Ota ota;
    private int handlerDelay;
    private Handler delayHandler;

    /**
     * A Runnable that is given its arguments before it is posted. withArgs returns the same
     * instance so it can be chained into a post call.
     */
    public interface ArgRunnable extends Runnable {
        ArgRunnable withArgs(String... args);
    }

    public BluetoothLeService() {
        maxPacketSize = 1;
        handler = null;
        authFlag = 0;
        binder = new IRemoteService.Stub() {
            @Override
            public void closeConnection() {
                logInfoSafely(TAG, "closeConnection");
                deviceName = null;
                deviceAddress = null;
                PrefUtil.put(DEVICE_ADDRESS, "");
                userDisconnected = true;
                closeGatt();
            }

            @Override
            public int connectBt(String line, String adress) {
                logInfoSafely(TAG, "connectBt " + adress);
                userDisconnected = false;
                lastConnectionState = -1;
                // Does nothing unless authResult is DEFAULT_CODE, and returns authResult either
                // way. The address is saved to prefs before reconnectDevice(true) runs.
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

            @Override
            public void disconnectBt(boolean s) {
                logInfoSafely(TAG, "disconnectBt " + s);
                if (s) {
                    deviceName = null;
                    deviceAddress = null;
                    PrefUtil.put(DEVICE_ADDRESS, "");
                }
                // With false, the address is kept and userDisconnected stays false, so the
                // disconnected callback takes the reconnect path.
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

            @Override
            public int isAuthrize() {
                return authResult;
            }

            @Override
            public boolean isConnectBt() {
                return shouldKillProcess();
            }

            @Override
            public int openSDKLog(boolean isDebug, String filePath, String fileName) {
                connected = isDebug;
                if (null != filePath && !filePath.isEmpty()) BleConstants.logFilePath = filePath;
                if (null != fileName && !fileName.isEmpty()) BleConstants.logFileName = fileName;
                return 1;
            }

            @Override
            public void registerCallback(IServiceCallback iServiceCallback) throws RemoteException {
                logWarnSafely(TAG, "registerCallback 2.5.2");
                serviceCallback = iServiceCallback;
                // A validation younger than the stored expiry window skips the server and reports
                // the current authResult again. With the default 24 hours the window is 86,400,000
                // ms.
                long validateTime = (long) PrefUtil.get(SDK_VALIDATETIME, (long) 0);
                int expireHours = (int) PrefUtil.get(SDK_EXPIRE, (int) 24);
                long interval = System.currentTimeMillis() - validateTime;
                if (interval < expireHours * 60 * 60 * 1000) {
                    IServiceCallback i = BluetoothLeService.this.serviceCallback;
                    if (null != i) i.onAuthSdkResult(authResult);
                } else {
                    ConfigReader appInfo = new ConfigReader(BluetoothLeService.this);
                    HashMap<String, String> map = appInfo.read("JySDK.xml");
                    vendorId = map.get("vid");
                    appId = map.get("appid");
                    appSecret = map.get("secret");
                    String appName = "";
                    String appVersion = "";
                    int appBuild = 0;
                    try {
                        //获取app name
                        appName = appName + getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).loadLabel(getPackageManager());
                        logWarnSafely(TAG, "registerCallback return package name: " + appName);
                    } catch (Exception e) {
                        logWarnSafely(TAG, "exception: " + e.getMessage());
                    }
                    try {
                        //获取app version
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        appBuild = packageInfo.versionCode;
                        appVersion = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        logWarnSafely(TAG, "exception: " + e.getMessage());
                    }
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

                    String url = "https://openapi.vendor.example/developer";
                    logWarnSafely(TAG, "validate_sdk url " + url);
                    // The request carries the app secret, so it is masked before logging
                    String request = mJsonParam.toString();
                    // An empty secret is skipped because String.replace with an empty target would
                    // put *** between every character of the request.
                    if (appSecret != null && !appSecret.isEmpty()) {
                        request = request.replace(appSecret, "***");
                    }
                    logWarnSafely(TAG, "validate_sdk req " + request);
                    HttpUtil2.post(url, mJsonParam, new HttpUtil2.HttpCallback() {
                        @Override
                        public void onResponse(int statusCode, String response) {
                            logWarnSafely(TAG, "validate_sdk " + statusCode + " " + response);
                            try {
                                // A non-200 HTTP status goes to the client as the result but
                                // leaves authResult as it was. SDK_VALIDATETIME is only stored
                                // when errcode is 200, so any failure validates again on the next
                                // registerCallback.
                                if (statusCode == HttpURLConnection.HTTP_OK) {
                                    JSONObject resJson = new JSONObject(response);
                                    // errcode replaces authResult, and every call guarded by
                                    // DEFAULT_CODE then follows it. "expire" is read from the body
                                    // only when present; otherwise the stored window is kept.
                                    authResult = resJson.getInt("errcode");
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

            @Override
            public int scanDevice(boolean scan) {
                logInfoSafely(TAG, "called RemoteService scanDevice");
                // Scanning also needs a valid auth result. A user scan resets reconnectCount.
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

            @Override
            public int setScanMode(int scamMode) {
                // Stored even when auth has failed. The return value only reports authResult.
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

            @Override
            public String translateBmpToBin(String url, String urlText, String urlVoice, int hour, int minute, int width, int height, int imageWidth, int imageHeight, int textWidth, int textHeight, int textMaxNum, int voiceWidth, int voiceHeight, int voiceType, int voiceLength) {
                return requestChatgptReply(url, urlText, urlVoice, hour, minute, width, height, imageHeight, textWidth, imageWidth, textHeight, textMaxNum, voiceWidth, voiceHeight, voiceType, voiceLength);
            }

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
        callbackTask = new ArgRunnable() {
            String firmwareVersion;

            // args[0] must be present. The same instance is shared, so a later withArgs call
            // replaces the firmware string before an earlier post has run.
            @Override
            public ArgRunnable withArgs(String... args) {
                this.firmwareVersion = args[0];
                return this;
            }

            @Override
            public void run() {
                logInfoSafely(TAG, "checkDialServerInfoRunnable fw: " + firmwareVersion);
                JSONObject mJsonParam = new JSONObject();
                HttpUtil2.post(String.format("https://download.vendor.example/apps/smartband/keepfit/dialinfo/%1$s/dail.json", firmwareVersion), mJsonParam, new HttpUtil2.HttpCallback() {

                    @Override
                    public void onResponse(int statusCode, String response) {
                        logWarnSafely(TAG, "checkDialServerInfoRunnable " + "" + ": " + statusCode);
                        try {
                            // The expiry is stored as epoch seconds plus "expire". For example,
                            // 1,700,000,000 s with expire 3600 gives 1,700,003,600. A response
                            // that fails to parse leaves the cached json and expiry unchanged.
                            JSONObject resJson = new JSONObject(response);
                            int expire = resJson.getInt("expire");
                            // The expiry is saved before the json, and both are saved before the
                            // client is told.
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
        // Starts as DEFAULT_CODE, so connect, scan and setOption work until a server response sets
        // some other errcode.
        authResult = DEFAULT_CODE;
        bytesReceived = 0;
        defaultResult = DEFAULT_CODE;
        needReconnectDevice = false;
        needScanDevice = false;
        hasPendingRequest = false;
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
        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                logDebugSafely(TAG, "onCharacteristicChanged " + characteristic.getUuid());
                // In DFU mode, notifications are not broadcast to the command parser. They still
                // reach the client callback below.
                if (!isDfuMode) {
                    broadcastCharacteristic(BleConstants.ACTION_DATA_AVAILABLE, characteristic);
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
                // Runs after the client callback and whatever the write status, so the command
                // loop sees the write as finished and does not hit its 5 s write timeout.
                setWriteCompleted(true);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                try {
                    // Android can report the same state more than once. Repeats are ignored so
                    // discovery or reconnect is not scheduled twice; callers reset
                    // lastConnectionState to -1 to make sure the next report is handled.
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
                            // disable() and enable() can throw on some devices. Both are caught so
                            // the state callback still goes on to the connected and disconnected
                            // handling below.
                            bluetoothAdapter.disable();
                        } catch (NullPointerException e) {
                            logInfoSafely(TAG, "disable ble NullPointerException occured.");
                        } catch (Exception e) {
                            logInfoSafely(TAG, "disable ble exception occured.");
                        }
                        // The adapter is turned back on 2000 ms later, but only if it still exists
                        // then.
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
                    // 2 is BluetoothProfile.STATE_CONNECTED. Pending discovery, delay and
                    // reconnect tasks are removed before a new discovery is scheduled, so an old
                    // task cannot run against the new link.
                    if (newState == 2) {
                        reconnectCount = 0;
                        connectRequested = false;
                        String action = BleConstants.ACTION_GATT_CONNECTED;
                        broadcastAction(action);
                        logInfoSafely(TAG, String.format("STATE_CONNECTED mBleState[%d]", Integer.valueOf(connectStatus)));
                        // discoveryRunning stops a second connected report from scheduling another
                        // discovery. It is cleared when the task runs, on disconnect, and when
                        // discovery succeeds or fails.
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
                            discoveryRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // requestConnectionPriority(1) asks for
                                    // CONNECTION_PRIORITY_HIGH and needs API 21. The gatt is read
                                    // when the task runs, because it may have been closed during
                                    // the 1 s delay.
                                    if (bluetoothGatt != null) {
                                        try {
                                            discoveryRunning = false;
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
                            // Cleared on every new link, so commands stay held and the services
                            // are set up again once discovery ends.
                            bInitGattServices = false;
                            // Discovery waits 1000 ms after the connected report instead of
                            // starting inside the callback.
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
                        // A disconnect the user asked for is cleaned up and never reconnected.
                        // Otherwise a reconnect is only considered while the adapter is not
                        // STATE_OFF (10).
                        if (userDisconnected) {
                            cleanup();
                        } else if (bluetoothAdapter != null && bluetoothAdapter.getState() != 10) {
                            notifyConnectState(0, false);
                            logInfoSafely(TAG, String.format("prepare reconnect bInitGattServices = " + bInitGattServices
                                    + ", bNeedReconnectWhenStart = " + bNeedReconnectWhenStart));
                            // Link terminated by the peer or timed out: start over with a fresh reconnect
                            if (status == 19 || status == 8) {
                                bInitGattServices = false;
                                bNeedReconnectWhenStart = true;
                            }
                            // A reconnect is only scheduled when the services were never set up
                            // and a reconnect is wanted. A drop after a good setup, with any
                            // status other than 19 or 8, is left to other paths.
                            if (!bInitGattServices && bNeedReconnectWhenStart) {
                                // Reconnects after 5 s and passes true, the same value connectBt
                                // uses.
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

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                logWarnSafely(TAG, "onDescriptorWrite " + status);
                // Only a descriptor write on the notify characteristic completes setup. The write
                // status is logged but not checked.
                if (descriptor.getCharacteristic().getUuid().toString().equals(BleFlags.NOTIFY_CHARACTERISTIC)) {
                    onNotificationsEnabled();
                }
            }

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

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // 0 is BluetoothGatt.GATT_SUCCESS. A failing status is kept in the static
                // serviceDiscoveryStatus before the failure is broadcast.
                if (status == 0) {
                    logDebugSafely(TAG, "onServicesDiscovered " + status);
                    broadcastAction(BleConstants.ACTION_GATT_SERVICES_DISCOVERED);
                } else {
                    serviceDiscoveryStatus = status;
                    logErrorSafely(TAG, "onServicesDiscovered " + status);
                    broadcastAction(BleConstants.ACTION_GATT_SERVICES_DISCOVERY_FAILED);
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
        readyForCommand = true;
        cmdList = new ArrayList<>();
        bAutoReconnect = true;
        processStateChangingRunnable = new Runnable() {
            private boolean running = true;

            @Override
            public void run() {
                while (running) {
                    logInfoSafely(TAG, "process_state_changing_runnable: running");
                    try {
                        long currentTimeMillis = System.currentTimeMillis();
                        // Every 2 s, a disconnect still marked as in progress after more than 2 s
                        // is cleared and the current connectStatus is reported again with false.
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
        // Starts true, so the first disconnect before any setup may schedule a reconnect.
        bNeedReconnectWhenStart = true;
        bleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (BleConstants.ACTION_GATT_CONNECTED.equals(action)) {
                    resetReconnectState();

                } else if (BleConstants.ACTION_GATT_DISCONNECTED.equals(action)) {
                    reconnectFromDisconnect();

                } else if (BleConstants.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                    logWarnSafely(TAG, "services discovered");
                    // New services mean a new session, so queued commands and the activity clock
                    // are reset before setup.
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
                    // Setup goes ahead only when handleGattServices accepts the discovered
                    // services and setup has not already run for this link. Any other result goes
                    // back through the disconnect path.
                    if (handleGattServices(mGetGattServices()) && !bInitGattServices) {
                        logInfoSafely(TAG, "services discovered find useful charactistic.");
                        if (discoveryDelayHandler != null)
                            discoveryDelayHandler.removeCallbacks(discoveryDelayRunnable);
                        // The 500 ms delay task marks setup done, stops further reconnect
                        // requests, resets discoveryRetry, and then, in order, sets up
                        // characteristics, reports connected and starts device auth.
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
                } else if (BleConstants.ACTION_GATT_SERVICES_DISCOVERY_FAILED.equals(action)) {
                    // A failed discovery cancels pending work and marks setup not done. It does
                    // not reconnect here; a later connected report starts discovery again.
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

                } else if (BleConstants.ACTION_DATA_AVAILABLE.equals(action)) {
                    handleCommand(intent.getStringExtra(BleConstants.EXTRA_DATA));

                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    if (bluetoothAdapter != null) {
                        try {
                            switch (bluetoothAdapter.getState()) {
                                // Turning the adapter back on reconnects with false. Turning it
                                // off resets the state filter, so the next connected report is not
                                // taken as a repeat, and forgets all known gatt handles.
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
                    try {
                        // An "error" extra ends the update and reports the verify stage with that
                        // code. The progress is reset, and only PROGRESS_DONE leads to a
                        // reconnect.
                        if (intent.hasExtra("error")) {
                            int errorCode = intent.getIntExtra("error", Ota.PROGRESS_DONE);
                            serviceCallback.onGetOtaUpdate(Ota.STAGE_VERIFY, errorCode);
                            otaProgress = 0;
                            if (errorCode == Ota.PROGRESS_DONE) reconnectDevice(false);
                        } else {
                            int progress = intent.getIntExtra("progress", 0);
                            // Only changed progress values are passed on, so repeated broadcasts
                            // of the same percentage do not flood the callback.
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

                } else if (BleConstants.ACTION_OTA_START.equals(action)) {
                    ota.startUpdate();

                } else if (BleConstants.ACTION_OTA_SUCCESS.equals(action)) {
                    ota.onOtaSuccess();
                }
            }
        };
        otaProgress = 0;
        bleRecords = new ArrayList<>();
        lastResponse = "";
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                onLeScan2(device, rssi, scanRecord);
            }
        };
        reconnectCount = 0;
        isScanning = false;
        scanMode = 2;
        bConnectingTimeOut = false;
        // The command loop keeps running while this is true; it starts true when the service is
        // created.
        processCmdRunning = true;
        discoveryRetry = 0;
        // Sends queued commands one at a time and watches for write and session timeouts
        processCmdRunnable = new Runnable() {
            @Override
            public void run() {
                lastActivityTime = System.currentTimeMillis();
                while (processCmdRunning) {
                    try {
                        // Until the discovery delay task has set bInitGattServices, this loop
                        // sends nothing and checks no timeout; commands queued before that wait in
                        // cmdList.
                        if (!bInitGattServices) {
                            continue;
                        }
                        boolean isConnected = shouldKillProcess();
                        boolean writeCompleted = isWriteCompleted();
                        int size = cmdList.size();
                        long currentTimeMillis = System.currentTimeMillis();
                        // A lost link empties the queue, so commands made while disconnected are
                        // never sent after a reconnect.
                        if (!isConnected) {
                            clearCmdList(false);
                            Thread.sleep(30L);
                            continue;
                        }
                        if (readyForCommand) {
                            // Runs only while the gate is open: a write that gets no
                            // onCharacteristicWrite within 5 s of the last send counts as a
                            // session timeout.
                            if (!writeCompleted && currentTimeMillis - lastActivityTime > 5000L) {
                                logWarnSafely(TAG, "process_cmd_runnable writeCharacteristic time out.");
                                onSessionTimeout();
                                continue;
                            }
                            if (size > 0) {
                                byte[] command = cmdList.remove(0);
                                // Masking with 0xff turns a negative byte into its unsigned value,
                                // so (byte) -93 becomes "a3" and matches the sync-mode check.
                                String commandCode = Integer.toHexString(command[0] & 0xff);
                                // While syncing, only commands whose first byte is 0xa3 go out.
                                // Any other command is already removed from cmdList, so it is lost
                                // rather than put off.
                                if (inSyncMode && !commandCode.equalsIgnoreCase("a3")) {
                                    logWarnSafely(TAG, "process_cmd_runnable received cmd: " + commandCode + " in sync state ");
                                    continue;
                                }
                                boolean waitSession = requiresSessionResponse(commandCode);
                                logInfoSafely(TAG, "set cmd : " + ByteFormat.toHexString(command) + ", waiting session result " + waitSession);
                                lastCommand = command;
                                lastActivityTime = currentTimeMillis;
                                int retryCount = 0;
                                // A refused write is retried every 30 ms. The counter passes 100
                                // after 100 sleeps, about 3 s, and then the command is dropped
                                // without being queued again.
                                while (!writeData(command)) {
                                    if (++retryCount > 100) {
                                        logWarnSafely(TAG, "writeCharacteristic failed after " + retryCount + " times retry.");
                                        break;
                                    }
                                    Thread.sleep(30L);
                                }
                                // A command that expects a session reply closes the gate. Nothing
                                // more is sent until readyForCommand becomes true again or a
                                // session timeout fires.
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
                        // With the gate closed, a sync session gets 10 s of silence before it
                        // times out and any other session gets 5 s, both measured from
                        // lastActivityTime.
                        if (inSyncMode) {
                            if (currentTimeMillis - lastActivityTime > 10000L) {
                                logInfoSafely(TAG, "process_cmd_runnable time out check in sync mode.");
                                onSessionTimeout();
                            }
                            continue;
                        }
                        if (currentTimeMillis - lastActivityTime > 5000L) {
                            logInfoSafely(TAG, "process_cmd_runnable : session time out.");
                            onSessionTimeout();
                        }
                    } catch (Exception e) {
                        // Any failure in the loop marks the write as completed and clears the
                        // queue, so one bad command cannot stall the loop.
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
        syncHistoryDataRunnableOnce = new Runnable() {
            @Override
            public void run() {
                try {
                    logWarnSafely(TAG, "sync_history_data_runnable_once");
                    Calendar calendar = Calendar.getInstance();
                    long timeInMillis = calendar.getTimeInMillis();
                    long expiredHours = (timeInMillis - lastActionTime) / 3600000L;
                    long expiredMinutes = (timeInMillis - lastActionTime) / 60000L;
                    logInfoSafely(TAG, "time expired hours: " + String.valueOf(expiredHours));
                    logInfoSafely(TAG, "time expired minutes: " + String.valueOf(expiredMinutes));
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    // Minutes are rounded down, so a last action 119 s ago gives 1 and no request
                    // is sent, while 120 s gives 2 and a sync starts. The early return waits 3 s
                    // before clearing the syncing flag.
                    if (expiredMinutes <= 1L) {
                        String lastTime = format.format(new Date(lastActionTime));
                        SystemClock.sleep(3000L);
                        logInfoSafely(TAG, "writeCharacteristic : no newer data to sync at " + lastTime);
                        setHistorySyncing(false);
                        return;
                    }
                    calendar.setTimeInMillis(lastActionTime);
                    logDebugSafely(TAG, format.format(calendar.getTime()));
                    byte[] command = new byte[20];
                    command[0] = -93;
                    command[1] = (byte) 17;
                    // The local zone offset is added before dividing by 1000. For example,
                    // 1,700,000,000,000 ms with a +3,600,000 ms offset gives 1,700,003,600 s.
                    timeOffset = getTimeZoneOffset(calendar.getTimeInMillis());
                    int lastSeconds = (int) ((calendar.getTimeInMillis() + timeOffset) / 1000L);
                    logWarnSafely(TAG, "last: " + lastSeconds);
                    // The four bytes from intToBytes go into bytes 2 to 5 in reverse order.
                    byte[] timestamps = ByteUtil2.intToBytes(lastSeconds);
                    command[2] = timestamps[3];
                    command[3] = timestamps[2];
                    command[4] = timestamps[1];
                    command[5] = timestamps[0];
                    // The 20-byte packet gets its checksum from addChecksum before it is queued
                    // with sendCommand, not written straight to the gatt.
                    byte[] packet = addChecksum(command, 20);
                    sendCommand(packet);
                } catch (Exception e) {
                    logErrorSafely(TAG, "sync_history_data_runnable exception: " + e.getMessage());
                }
            }
        };
        otaStarted = false;
        ota = new Ota(this);
        handlerDelay = 2000;
        delayHandler = new Handler();
    }
}
