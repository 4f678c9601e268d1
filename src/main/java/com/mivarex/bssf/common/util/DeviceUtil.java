package com.mivarex.bssf.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.mivarex.bssf.common.ContextHolder;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Utilities used to access device related information.
 *
 */

public class DeviceUtil {

    public enum Operator {
        CHINA_MOBILE, CHINA_UNICOM, CHINA_TELECOM, UNKNOW
    }

    private static final String TAG = "Bssf.DeviceUtil";
    private static String mIMEI = "";
    private static String mMacSerial;
    private static String mDeviceId;
    private static String mAndroidId;
    private static String mSystemVersion;
    private static String mProductName;
    private static String mSerialNumber;
    private static String mIMSI;
    private static String mRomVersion;
    private static Operator mOperator;
    private static final String DEFAULT_MAC_VALUE = "020000000000";

    /**
     * Get the IMEI of slot 0.
     *
     * @return
     */
    public static String getIMEI(Context context) {
        LogUtil.d(TAG, "getIMEI() hit ");
        if(isIMEIInvalid(mIMEI)){
            mIMEI = IMEIUtil.getDeviceIMEI(ContextHolder.getInstance().getAppContext(),0);
        }
        return mIMEI;
    }

    public static boolean isIMEIInvalid(String imei){
        if(TextUtils.isEmpty(imei) || imei.length() < 15){
            return true;
        }
        return false;
    }

    /**
     * Get device id.
     *
     * @return
     */
    public static String getDeviceId(Context context) {
        if (context == null) {
            return "";
        }

        if (mDeviceId == null || "".equals(mDeviceId)) {
            mDeviceId = BmsUtil.getDeviceId();
        }
        return mDeviceId;
    }

    /**
     * Get Android ID.
     *
     * @param context
     * @return
     */
    public static String getAndroidId(Context context) {
        if (context == null) {
            return "";
        }

        if (mAndroidId == null || "".equals(mAndroidId)) {
            mAndroidId = Settings.System.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }

        return mAndroidId;
    }

    /**
     * Get serial number.
     *
     * @return
     */
    public static String getSerialNumber() {

        if (mSerialNumber == null || "".equals(mSerialNumber)) {
            mSerialNumber = Build.SERIAL;
        }

        return mSerialNumber;
    }

    /**
     * Get product name.
     *
     * @return
     */
    public static String getProductName() {
        if (mProductName == null || "".equals(mProductName)) {
            mProductName = Build.PRODUCT;
        }
        return mProductName;
    }

    /*
     * 检查MAC地址的合法性
     */
    private static boolean isValidMac(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return false;
        }
        if (DEFAULT_MAC_VALUE.equals(mac)) {
            return false;
        }
        int count = 0;
        int len = mac.length();
        for (int i = 0; i < len; i++) {
            String s = mac.substring(i, i + 1);
            if ("0".equals(s)) {
                count++;
            }
        }
        return count < 10;
    }

    /*
     * 对MAC地址格式化
     */
    private static String formatMAC(String mac) {
        if (!TextUtils.isEmpty(mac)) {
            mac = mac.replaceAll(":", "").replaceAll("-", "").replaceAll(" ", "").toLowerCase();
        }
        return mac;
    }

    /**
     * getSystemProperties
     *
     * @param key
     * @return
     */
    public static String getSystemProperties(String key) {
        return getSystemProperties(key, "");
    }

    /**
     * getSystemProperties
     *
     * @param key
     * @param defValue
     * @return
     */
    public static String getSystemProperties(String key, String defValue) {
        String value = defValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            value = "" + get.invoke(null, key, defValue);
        } catch (Throwable e) { // Not sure all devices support perfect
            return defValue;
        }

        return value;
    }

    /**
     * Get system version.
     *
     * @return
     */
    public static String getSystemVersion() {
        if (mSystemVersion == null || "".equals(mSystemVersion)) {
            mSystemVersion = Build.VERSION.RELEASE;
        }
        return mSystemVersion;
    }

    /**
     * Get system IMSI.
     *
     * @return
     */
    public static String getIMSI() {
        if (mIMSI == null || "".equals(mIMSI)) {
            if (ActivityCompat.checkSelfPermission(ContextHolder.getInstance().getAppContext(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED && ActivityCompat
                    .checkSelfPermission(ContextHolder.getInstance().getAppContext(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                LogUtil.d(TAG, ".getDeviceId() no read_phone_state" + " permission");
                return "";
            }

            TelephonyManager telephony = (TelephonyManager) ContextHolder.getInstance().getAppContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (telephony != null) {
                mIMSI = telephony.getSubscriberId();
            }

        }
        return mIMSI;
    }

    /**
     * Get system operator.
     *
     * @return
     */
    public static Operator getOperatorCode() {
        if (mOperator == null) {
            String imsi = getIMSI();
            if (imsi != null && !imsi.isEmpty()) {
                LogUtil.d(TAG, ".getOperatorCode() IMSI:" + imsi);

                if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
                    mOperator = Operator.CHINA_MOBILE;
                } else if (imsi.startsWith("46001")) {
                    mOperator = Operator.CHINA_UNICOM;
                } else if (imsi.startsWith("46003")) {
                    mOperator = Operator.CHINA_TELECOM;
                } else {
                    mOperator = Operator.UNKNOW;
                }
            }
        }
        LogUtil.d(TAG, ".getOperatorCode()" + mOperator);

        return mOperator;
    }

    /**
     * Get local device model info.
     *
     * @return
     */
    public static String getModel() {
        return Build.MODEL;

    }

    /**
     * Load a file from device filesystem and return the result as a string.
     *
     * @param filePath full path to the file
     * @return a string containing content of the file
     * @throws Exception
     */
    public static String loadFileAsString(String filePath) throws Exception {
        FileReader reader = new FileReader(filePath);
        try {
            return loadReaderAsString(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * Reads the contents of a reader into a String
     *
     * @param reader
     * @return
     * @throws Exception
     */
    public static String loadReaderAsString(Reader reader) throws Exception {
        StringBuilder fileData = new StringBuilder();
        char[] buffer = new char[4096];
        int numRead = 0;
        while ((numRead = reader.read(buffer)) >= 0) {
            fileData.append(buffer, 0, numRead);
        }
        return fileData.toString();
    }

    /**
     * Get local network information.
     *
     * @return
     */
    public static String loadNetworkInfo() {
        if (!isValidMac(mMacSerial)) {
            try {
                Enumeration<NetworkInterface> en = null;
                en = NetworkInterface.getNetworkInterfaces();
                for (; en != null && en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    String macAddress = null;
                    byte[] mac = intf.getHardwareAddress();
                    if (mac != null) {
                        StringBuilder buf = new StringBuilder();
                        for (int i = 0; i < mac.length; i++) {
                            buf.append(String.format("%02X", mac[i]));
                        }
                        macAddress = buf.toString();
                    }
                    String ip = null;
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            ip = inetAddress.getHostAddress();
                        }
                    }

                    if (macAddress != null && intf.getName() != null && intf.getName().toLowerCase().startsWith("eth")) {
                        mMacSerial = macAddress.toLowerCase();
                        break;
                    } else if (macAddress != null && ip != null) {
                        mMacSerial = macAddress.toLowerCase();
                    }
                }
                mMacSerial = formatMAC(mMacSerial);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        if (!isValidMac(mMacSerial)) {
            WifiManager wifiManager = (WifiManager) ContextHolder.getInstance().getAppContext()
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                mMacSerial = info.getMacAddress();
                mMacSerial = formatMAC(mMacSerial);
            }
        }

        if (!isValidMac(mMacSerial)) {
            mMacSerial = getSystemProperties("persist.sys.wifi_mac", DEFAULT_MAC_VALUE);
            mMacSerial = formatMAC(mMacSerial);
        }
        if (TextUtils.isEmpty(mMacSerial)) {
            mMacSerial = DEFAULT_MAC_VALUE;
        }

        return mMacSerial;
    }

    /**
     *
     * getRomVersion
     *
     */
    public static String getRomVersion() {
        if (mRomVersion == null || "".equals((mRomVersion))) {
            mRomVersion = Build.DISPLAY;
        }

        return mRomVersion;
    }

}
