/*
 * Calls SubscriptionManager's getSubId and from methods by reflection and logs each result under
 * the dev_debug tag. Any reflection or cast failure is caught and printed, and the method then
 * returns null, so callers must check for null.
 */
package com.mivarex.bssf.common.util;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.util.Log;

import java.lang.reflect.Method;

public class SubscriptionManagerUtil {

    public static int[] getSubId(int slotIndex) {
        int [] result = null;
        try {
            Class<?> aClass = Class.forName("android.telephony.SubscriptionManager");
            Method getSubId = aClass.getMethod("getSubId", int.class);
            // getSubId is static, so the class object passed as the receiver is ignored; the cast
            // expects an int array of subscription ids for the given slot.
            result = (int[]) getSubId.invoke(aClass, slotIndex);
        } catch (Throwable E) {
            E.printStackTrace();
        }

        // This line runs even after a failure, so a logged null marks a lookup that threw.
        Log.d("dev_debug", "getSubId:" + result);
        return result;
    }


    public static SubscriptionManager from(Context context) {
        SubscriptionManager subscriptionManager = null;
        try {
            Class<?> aClass = Class.forName("android.telephony.SubscriptionManager");
            Method from = aClass.getMethod("from", Context.class);
            // The returned object must be a SubscriptionManager; if it is not, the cast throws and
            // null is returned.
            subscriptionManager = (SubscriptionManager) from.invoke(aClass, context);
        } catch (Throwable E) {
            E.printStackTrace();
        }

        Log.d("dev_debug", "from:" + subscriptionManager);
        return subscriptionManager;
    }
}
