/*
 * Returns the current process's user id by reflectively calling UserHandle.myUserId, or 0 if the
 * call fails.
 */
package com.mivarex.bssf.common.util;

import java.lang.reflect.Method;

public class UserHandleUtil {

    public static int getUserId(){
        int userId = 0;
        try {
            Class<?> aClass = Class.forName("android.os.UserHandle");
            Method method = aClass.getMethod("myUserId");
            // The result is converted to text and parsed back into an int; any exception along the
            // way leaves userId at 0.
            userId = Integer.valueOf(method.invoke(aClass) + "");
        } catch (Throwable E) {
            E.printStackTrace();
        }
        return userId;
    }
}
