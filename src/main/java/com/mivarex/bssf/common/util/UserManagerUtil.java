/*
 * Fetches the UserInfo for a user id from a UserManager by reflection and returns it as a plain
 * Object, which can then be passed to UserInfoUtil.isPrimary.
 */
package com.mivarex.bssf.common.util;

import android.os.UserManager;
import android.util.Log;

import java.lang.reflect.Method;

public class UserManagerUtil {

    public static Object getUserInfo(UserManager userManager, int userId){
        Object result = null;

        try {
            Class<?> aClass = Class.forName("android.os.UserManager");
            Method method = aClass.getMethod("getUserInfo", int.class);
            // If this call fails, result stays null, and that null is logged and then returned.
            result = method.invoke(userManager, userId);
        } catch (Throwable E) {
            E.printStackTrace();
        }

        Log.d("dev_debug", "getUserInfo:" + result);
        return result;
    }
}
