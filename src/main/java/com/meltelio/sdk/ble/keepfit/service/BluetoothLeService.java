package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.PowerManager;

import ble.BleConstants;

import com.meltelio.sdk.ble.keepfit.aidl.AlarmInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.aidl.Weather;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 提供蓝牙-服务
 *
 */
public class BluetoothLeService extends Service {

    // 带参数的任务：先设置参数，再执行
    public interface ArgRunnable extends Runnable {
        /**
         * Returns the same kind of task so the arguments can be set and the task run in one
         * chained call, as task.setArgs(a, b).run().
         */
        ArgRunnable setArgs(String... args);
    }
    private static int appMode;
    private static int bleMode;
    /**
     * These handlers and runnables are static, so every instance of the service shares them and
     * they outlive any single instance.
     */
    private static Handler reconnectDeviceHandler;
    private static Runnable reconnectDeviceRunnable;
    private static Handler discoveryHandler;
    private static Runnable discoveryRunnable;
    private static Handler delayHandler;
    private static Runnable delayRunnable;
    private String deviceAddress;
    private byte[] binData;
    private long lastActivityTime;
    private BleClientOption clientOption;
    private int batteryLevel;
    private int age;
    private int height;
    private Runnable pendingTask;
    private int weight;
    private Runnable discoveryDelayRunnable;
    private int gender;
    private Runnable dayDataEndTask;
    private int stepGoal;
    private int stepUnit;
    private Handler mainHandler;
    private String appId;
    private String appSecret;
    private Runnable connectTimeoutRunnable;
    private int scanMode;
    private Runnable dayDataRunnable;
    protected IServiceCallback serviceCallback;
    private ScanCallback scanCallback;
    protected String vendorId;
    private String deviceName;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt bluetoothGatt = null;
    private boolean connected = false;
    /**
     * This is the only flag here that starts true; the other flags start false.
     */
    private boolean autoReconnect = true;
    private Thread serviceThread = null;
    /**
     * Starts as an empty list rather than null, so it can be iterated before anything is added.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicLists = new ArrayList<>();
    private Thread workerThread = null;
    private long lastActionTime = 0L;
    /**
     * Public and not final, so code outside this class can change it at any time.
     */
    public boolean forceDisconnect = false;
    private boolean disconnecting = false;
    private long lastDisconnectTime = 0L;
    private boolean userDisconnected = false;
    private boolean connectRequested = false;
    /**
     * Final, so each instance keeps the value it was given at construction.
     */
    private final int maxPacketSize;
    private Handler handler;
    private int reconnectCount;
    private final IRemoteService.Stub binder;
    private final ArgRunnable callbackTask;
    private int language;
    private int deviceFunction;
    private int brightness;
    private boolean eyeProtector;
    private boolean autoScreenLock;
    private boolean liftScreenOn;
    private int heartInterval;
    private int dialStyle;
    private int notificationMask;
    private int quickSwitch;
    private boolean callRemindEnabled;
    private boolean vibrateWithMelody;
    private List<Weather> weatherList;// 天气列表
    private List<AlarmInfoItem> alarmList;// 闹钟列表
    private boolean synchronizing;
    private PowerManager.WakeLock wakeLock;
    private int connectStatus;
    private boolean isScanning;
    private final BluetoothGattCallback gattCallback;
    private HashMap<String, BluetoothGattService> serviceMap;
    private final Runnable notifyTask;
    /**
     * Only the list reference is final; entries can still be added or removed.
     */
    private final ArrayList<BluetoothGatt> gattList;
    private String[] characteristicUuids;
    private String[] backgroundUuids;
    private boolean bleInitialized;
    private boolean isNotificationEnabled;
    private boolean isConnectNotifying;
    /**
     * As with gattList, the reference is fixed but the queued commands it holds can still change.
     */
    private final List<byte[]> cmdList;
    private boolean cmdPending;
    Runnable writeRunnable;
    private boolean hasPendingRequest;
    private boolean discoveryPending;
    private final BroadcastReceiver broadcastReceiver;
    private int currentPacketIndex;
    private ArrayList<BleConstants> commandQueue;
    private int scanSequence;
    private String mac2;
    private final BluetoothAdapter.LeScanCallback leScanCallback;
    private int totalPackets;
    private boolean isTransferring;
    private int expectedSequence;
    private boolean hasReceivedOta;
    private boolean bondRequested;
    private int attemptCount;
    Runnable checkRunnable;
    private boolean otaInProgress;
    private int totalLength;
    private int bytesReceived;
    private int packetCount;
    private final Runnable retryTask;
    private boolean inOtaMode;
    private Ota ota;
    private int otaProgress;
    private Handler discoveryDelayHandler;
}
