package common;

/**
 * The keepfit service's broadcast actions and extras, its protocol type, its SDK log file and its
 * OTA file names. The actions are prefixed with the app's package by init.
 */
public final class IntentKeys {

    public static String ACTION_GATT_CONNECTED;
    public static String ACTION_GATT_DISCONNECTED;
    public static String ACTION_GATT_SERVICES_DISCOVERED;
    public static String ACTION_GATT_SERVICES_DISCOVERY_FAILED;
    public static String ACTION_DATA_AVAILABLE;
    public static String ACTION_OTA_START;
    public static String ACTION_OTA_SUCCESS;
    public static String ACTION_BIN_DATA;
    public static final String EXTRA_DATA = "EXTRA_DATA";

    /** 2 for bands that answer some commands with a session reply; 0 otherwise. */
    public static int protocolType = 0;

    /** SDK log folder and file, set by openSDKLog. */
    public static String logDir = "log";
    public static String logFile = "keepfit.log";

    /** getExternalFilesDir type and file suffix of the downloaded firmware. */
    public static final String OTA_DIR_TYPE = "ota";
    public static final String OTA_FILE_SUFFIX = ".bin";

    static {
        init("com.meltelio.sdk.ble.keepfit");
    }

    private IntentKeys() {
    }

    public static void init(String packageName) {
        ACTION_GATT_CONNECTED = packageName + ".ACTION_GATT_CONNECTED";
        ACTION_GATT_DISCONNECTED = packageName + ".ACTION_GATT_DISCONNECTED";
        ACTION_GATT_SERVICES_DISCOVERED = packageName + ".ACTION_GATT_SERVICES_DISCOVERED";
        ACTION_GATT_SERVICES_DISCOVERY_FAILED = packageName + ".ACTION_GATT_SERVICES_DISCOVERY_FAILED";
        ACTION_DATA_AVAILABLE = packageName + ".ACTION_DATA_AVAILABLE";
        ACTION_OTA_START = packageName + ".ACTION_OTA_START";
        ACTION_OTA_SUCCESS = packageName + ".ACTION_OTA_SUCCESS";
        ACTION_BIN_DATA = packageName + ".ACTION_BIN_DATA";
    }
}
