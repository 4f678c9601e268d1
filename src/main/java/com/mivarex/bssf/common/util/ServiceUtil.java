/*
 * Registers and looks up binder services through the hidden android.os.ServiceManager class using
 * reflection. Both methods catch every failure and print its stack trace. After a failure,
 * addService returns with nothing registered and checkService returns null.
 */
package com.mivarex.bssf.common.util;

import android.os.IBinder;

import java.lang.reflect.Method;

public class ServiceUtil {

    /**
     * Add a service to ServiceManager
     */
    public static void addService(String name, IBinder service) {
        try {
            Class<?> aClass = Class.forName("android.os.ServiceManager");
            Method addService = aClass.getMethod("addService", String.class, IBinder.class);
            // The class object passed as the receiver is ignored because addService is invoked as
            // a static method.
            addService.invoke(aClass, name, service);
        } catch (Throwable E) {
            E.printStackTrace();
        }
    }

    /**
     * Get a service from ServiceManager
     */
    public static IBinder checkService(String name) {
        IBinder ret = null;
        try {
            Class<?> aClass = Class.forName("android.os.ServiceManager");
            Method checkService = aClass.getMethod("checkService", String.class);
            Object result = checkService.invoke(aClass, name);
            // If no service is registered under the name, the invoke result is null, and casting
            // it to IBinder does not throw.
            ret = (IBinder) result;
        } catch (Throwable E) {
            E.printStackTrace();
        }
        return ret;
    }
}
