/*
 * Small helpers: a null-or-empty string test, and install checks for two fixed packages that ask
 * the package manager for the package's info and treat NameNotFoundException as not installed.
 */
package com.mivarex.bsaccount.oauthsdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class CommonUtil {

    public static boolean isEmptyStr(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isBsAccountInstall(Context context) {
        return isInstalled(context, "com.mivarex.bsaccount");
    }

    public static boolean isBsBssfInstall(Context context) {
        return isInstalled(context, "com.mivarex.bssf");
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra info, because only whether the lookup succeeds matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
