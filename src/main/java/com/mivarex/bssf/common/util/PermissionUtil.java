/*
 * Holds a static switch for network connection, false until setAllowConnectNet changes it.
 */
package com.mivarex.bssf.common.util;

public class PermissionUtil {
    private static boolean mAllowConnectNet;
    private static final String TAG = "PermissionUtil";

    public static boolean isAllowConnectNet() {
        return mAllowConnectNet;
    }

    public static void setAllowConnectNet(boolean allowConnectNet) {
        mAllowConnectNet = allowConnectNet;
    }
}
