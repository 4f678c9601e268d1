/*
 * Obtains the default TelephonyManager through its static getDefault method, then calls instance
 * getters on it by reflection.
 */
package com.mivarex.bssf.common.util;

import android.content.Context;

public class TelephonyManagerUtil {

    public static int getPhoneCount() {
        return ReflectBuilderUtil.ReflAgent.getClass("android.telephony.TelephonyManager")
                .callStatic("getDefault", null)
                .setResultToSelf()
                .call("getPhoneCount", null)
                .intResult();
    }

    public static String getSimOperator(Context context, int slotIndex) {
        return ReflectBuilderUtil.ReflAgent.getClass("android.telephony.TelephonyManager")
                .callStatic("getDefault", null)
                .setResultToSelf()
                .call("getSimOperator", new Class[]{int.class}, slotIndex)
                .stringResult();
    }
}
