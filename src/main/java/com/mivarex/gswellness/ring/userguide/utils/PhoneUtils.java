/*
 * Static, stateless helpers that answer questions about the device: network availability, dark
 * mode, whether a package is installed, and the model and identifiers. getDeviceInfos reads a
 * build property through getSystemPropertiesProxy and combines it with a push UDID, the model and
 * the Android ID into one JSON string. The other methods stand alone.
 */
package com.mivarex.gswellness.ring.userguide.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.mivarex.push.library.client.PushProviderHelper;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.List;

public class PhoneUtils {


    /**
     * A null context or no active network gives false; otherwise the result is the active
     * network's availability flag.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    public static boolean isLightTheme(Configuration configuration) {
        // Only the night bits of uiMode are compared, so undefined night mode also counts as
        // light. For example, uiMode 0x21 masks to 0x20 (night yes) and returns false.
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES;
    }

    public static String getSystemModel() {
        return android.os.Build.MODEL;
    }

    public static boolean isInstallApk(Context context, String packageName) {
        if (context != null) {
            // Flag 0 asks for no extra package details. The loop scans the list linearly for an
            // exact package-name match, and a null context or null list gives false.
            List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
            if (packageInfos != null) {
                // 去单个手机上去遍历这些应用程序
                for (int i = 0; i < packageInfos.size(); i++) {
                    String pName = packageInfos.get(i).packageName;
                    if (pName.equals(packageName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static String getDeviceInfos(Context mContext) {
        // 手机ROM版本
        String ROMVersion = getSystemPropertiesProxy(mContext, "ro.build.id");

        String UDID = PushProviderHelper.queryUDID(mContext);

        JsonObject resultJson = new JsonObject();

        resultJson.addProperty("ROM", ROMVersion);

        resultJson.addProperty("UDID", UDID);

        resultJson.addProperty("Model", android.os.Build.MODEL);

        resultJson.addProperty("AndroidId", Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        return resultJson.toString();
    }

    public static String getSystemPropertiesProxy(Context context, String key) throws IllegalArgumentException {
        String ret = "";
        try {
            // The class is loaded by name through the context's class loader, and its one-argument
            // get(String) is invoked reflectively. Since get is static, the class object passed as
            // receiver is ignored.
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class systemPropertiesClass = cl.loadClass("android.os.SystemProperties");
            //参数类型
            @SuppressWarnings("rawtypes")
            Class[] typeArgs = new Class[1];
            typeArgs[0] = String.class;
            Method get = systemPropertiesClass.getMethod("get", typeArgs);
            //参数
            Object[] valueArgs = new Object[1];
            valueArgs[0] = key;
            ret = (String) get.invoke(systemPropertiesClass, valueArgs);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            ret = "";
        }
        return ret;
    }
}
