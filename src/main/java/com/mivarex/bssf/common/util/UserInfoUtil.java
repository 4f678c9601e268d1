/*
 * Reports whether an untyped UserInfo object is the primary user by reflectively calling
 * isPrimary; any failure yields false.
 */
package com.mivarex.bssf.common.util;

import android.util.Log;

import java.lang.reflect.Method;

public class UserInfoUtil {

    public static boolean isPrimary(Object obj){
        boolean result = false;
        try {
            Class<?> aClass = Class.forName("android.content.pm.UserInfo");
            Method method = aClass.getMethod("isPrimary");
            // obj must be a UserInfo; otherwise invoke throws and result stays false.
            result = (boolean) method.invoke(obj);

        } catch (Throwable E) {
            E.printStackTrace();
        }

        Log.d("dev_debug", "isPrimary:" + result);
        return result;
    }
}
