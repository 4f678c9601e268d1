/*
 * Static client for a binder service in another package. init stores the application context and
 * binds. Once connected, the proxy is kept in a static field and watched by a death recipient.
 * Every forwarding method first calls checkBinderNotNull; when the proxy is missing or dead, that
 * starts a rebind and the method returns a fallback (empty string, null, false, -1, an empty
 * array, or nothing at all). Each successful connection is announced by a broadcast.
 * RemoteException is caught inside each method, so callers must read the fallback as "service not
 * reachable right now".
 */
package com.mivarex.bssf.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.mivarex.bssf.common.ContextHolder;
import com.mivarex.bssfkeeper.IBmsRegister;

public class BmsUtil {

    private static final String TAG = "BmsUtil";

    // for filesytem
    public static final int S_IRWXU = 00700;
    /**
     * Octal mode bits, where the leading zero makes the literal octal. S_IRWXU is 00700 (448
     * decimal), the OR of the three owner bits. The group and other groups follow the same
     * pattern, so S_IRWXU | S_IRGRP | S_IROTH gives 0744 (484).
     */
    public static final int S_IRUSR = 00400;
    public static final int S_IWUSR = 00200;
    public static final int S_IXUSR = 00100;

    public static final int S_IRWXG = 00070;
    public static final int S_IRGRP = 00040;
    public static final int S_IWGRP = 00020;
    public static final int S_IXGRP = 00010;

    public static final int S_IRWXO = 00007;
    public static final int S_IROTH = 00004;
    public static final int S_IWOTH = 00002;
    public static final int S_IXOTH = 00001;

    /**
     * Remote proxy. It is null until onServiceConnected runs and is reset to null by the death
     * recipient; checkBinderNotNull reads it before every remote call.
     */
    private static IBmsRegister mIBmsRegister;

    /**
     * Application context kept so the callbacks can rebind. It is null until init, and while it is
     * null bindService does nothing.
     */
    private static Context sContext;

    /**
     * Must run before any other call. It fills both sContext and ContextHolder, and
     * onServiceConnected needs ContextHolder to send its broadcast. A null context throws here.
     */
    public static void init(Context context) {
        Log.d(TAG, "init");
        sContext = context.getApplicationContext();
        ContextHolder.getInstance().setContext(sContext);
        bindService(sContext);
    }

    /**
     * Explicit intent by package and class name; BIND_AUTO_CREATE starts the service if needed.
     * This can be reached repeatedly from disconnect, death and failed checks, each time with the
     * same connection object.
     */
    private static void bindService(Context context) {
        if (context != null) {
            Log.d(TAG, "bindService");
            Intent intent = new Intent();
            intent.setClassName("com.mivarex.bssfkeeper",
                    "com.mivarex.bssfkeeper.KeeperService");
            context.bindService(intent, sServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    private static ServiceConnection sServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the raw binder in an IBmsRegister proxy that the forwarding
            // methods call.
            mIBmsRegister = IBmsRegister.Stub.asInterface(service);
            Log.d(TAG,
                    "onServiceConnected:" + mIBmsRegister + "," + name + ","
                            + service);

            // linkToDeath throws if the binder has already died. That is ignored here and the
            // proxy stays set, but the next checkBinderNotNull sees isBinderAlive false and
            // rebinds.
            try {
                service.linkToDeath(sDeathRecipient, 0);
            } catch (RemoteException e) {
                // do nothing
            }
            // Tells other components that calls will now reach the service. The broadcast is sent
            // through ContextHolder, so init must already have stored the context.
            Intent intent = new Intent("bs_intent.action.bind_service_success");
            ContextHolder.getInstance().getAppContext().sendBroadcast(intent);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // mIBmsRegister is not cleared here, so until the death recipient runs,
            // checkBinderNotNull depends on isBinderAlive to reject the stale proxy.
            bindService(sContext);
        }
    };

    private static IBinder.DeathRecipient sDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // A death notice can arrive after the proxy was already cleared; nothing is left to
            // unlink then.
            if (mIBmsRegister == null) {
                return;
            }
            // Unlinks this recipient from the dead binder before the proxy is dropped and a new
            // binding is requested.
            mIBmsRegister.asBinder().unlinkToDeath(sDeathRecipient, 0);

            mIBmsRegister = null;

            Log.d(TAG, "sDeathRecipient:" + mIBmsRegister);
            bindService(sContext);
        }
    };

    /**
     * Returns true only when a proxy exists and its binder is alive. Otherwise it requests an
     * asynchronous rebind and returns false, so the current call gets its fallback and a later
     * call can succeed after onServiceConnected.
     */
    private static boolean checkBinderNotNull() {
        if (mIBmsRegister == null || !mIBmsRegister.asBinder().isBinderAlive()) {
            Log.d(TAG, "checkBinderNotNull:" + mIBmsRegister);
            bindService(sContext);
            return false;
        }
        return true;
    }

    /**
     * Fire-and-forget: when the service is unavailable or the remote call fails, nothing happens
     * and the caller is not told.
     */
    public static void exec(String cmd, String cmdarrary, String bash) {
        if (checkBinderNotNull()) {
            try {
                mIBmsRegister.bmsExec(cmd, cmdarrary, bash);
            } catch (RemoteException e) {
                // nothing to do
            }
        }

    }

    public static void setProperty(String key, String value) {
        if (checkBinderNotNull()) {
            try {
                mIBmsRegister.bmsSetProperty(key, value);
            } catch (RemoteException e) {
                // nothing to do
            }
        }
    }

    /**
     * Returns "" when the service is unavailable or the call fails, which DeviceUtil.getDeviceId
     * treats as "not cached yet".
     */
    public static String getDeviceId() {
        if (checkBinderNotNull()) {
            try {
                return mIBmsRegister.bmsGetDeviceId();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static String getImeiBySlot(int index) {
        if (checkBinderNotNull()) {
            try {
                return mIBmsRegister.bmsGetImeiBySlot(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static String getSimSerialNumber(int index) {
        if (checkBinderNotNull()) {
            try {
                return mIBmsRegister.bmsGetSimSerialNumber(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static String getSubscriberId(int index) {
        if (checkBinderNotNull()) {
            try {
                return mIBmsRegister.bmsGetSubscriberId(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static String getLine1Number(int index) {
        if (checkBinderNotNull()) {
            try {
                return mIBmsRegister.bmsGetLine1Number(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns a new empty array, not null, when the service cannot be reached.
     */
    public static int[] getActiveSubscriptionIdList() {
        if (checkBinderNotNull()) {
            try {
                return (int[]) mIBmsRegister.bmsGetActiveSubscriptionIdList();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return new int[0];
    }

    public static String getMeid() {
        if (checkBinderNotNull()) {
            try {
                return mIBmsRegister.bmsGetMEID();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static String getOaId() {
        if (checkBinderNotNull()) {
            try {
                return mIBmsRegister.bmsGetOaid();
            } catch (RemoteException e) {
                // nothing to do
            }
        }
        return "";
    }

    /**
     * Returns -1 when unavailable or when the remote call fails; any other value comes from the
     * service.
     */
    public static int setFilePermissions(String path, int uid, int gid,
            int mode) {
        if (checkBinderNotNull()) {
            try {
                return mIBmsRegister.bmsSetPermissions(path, uid, gid, mode);
            } catch (RemoteException e) {
                // nothing to do
            }
        }
        return -1;
    }

    /**
     * Returns null on both failure paths, unlike the String getters above, which return "".
     */
    public static byte[] getElem(String hex, String key) {
        if (checkBinderNotNull()) {
            try {
                return mIBmsRegister.bmsGetElem(hex, key);
            } catch (RemoteException e) {
                return null;
            }
        }
        return null;
    }

    public static String readFile(String path, String filename) {
        if (checkBinderNotNull()) {
            try {
                return mIBmsRegister.bmsReadFile(path, filename);
            } catch (RemoteException e) {
                // nothing to do
            }
        }
        return "";
    }

    public static byte[] getData(String a, int b, int c) {
        if (checkBinderNotNull()) {
            try {
                return mIBmsRegister.bmsGetData(a, b, c);
            } catch (RemoteException e) {
                return null;
            }
        }
        return null;
    }

    public static boolean putSystemDataStringFile(String b, String c) {
        if (checkBinderNotNull()) {
            try {
                return mIBmsRegister.bmsPutSystemDataStringFile(b, c);
            } catch (RemoteException e) {
                // nothing to do
            }
        }
        return false;
    }

    /**
     * Also returns null when unavailable, unlike readFile, which returns "".
     */
    public static String readSystemDataStringFile(String b)
    {
        if (checkBinderNotNull()) {
            try {
                return mIBmsRegister.bmsReadSystemDataStringFile(b);
            } catch (RemoteException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * When the service is unavailable, only the "start" line is logged and the registration is
     * skipped without retry.
     */
    public static void addService(String name, IBinder service) {
        Log.d(TAG, "addService start:" + name);
        if (checkBinderNotNull()) {
            try {
                Log.d(TAG, "addService name:" + name + "," + service);
                mIBmsRegister.bmsAddService(name, service);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * null means unavailable, failed, or returned null by the service; callers cannot tell these
     * cases apart.
     */
    public static IBinder checkService(String name) {
        if (checkBinderNotNull()) {
            try {
                return mIBmsRegister.bmsCheckService(name);
            } catch (RemoteException e) {
                // nothing to do
            }
        }
        return null;
    }
}
