/*
 * Routes log calls by level to the registered LogListener callbacks and, only when
 * DebugUtil.isDebugMod is true, to android.util.Log. Listeners are held in a static copy-on-write
 * list managed by registerListener and unregisterListener. displayRes resolves a string resource
 * by name and logs it as a warning, while s writes an error through the framework's Slog class,
 * reached by reflection.
 */
package com.mivarex.bssf.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.mivarex.bssf.common.ContextHolder;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * help to log
 */
public class LogUtil {

    public static String getCurrentTime() {
        // A new SimpleDateFormat is created on each call because that class is not thread-safe to
        // share.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
        return df.format(new Date());
    }

    public static void displayRes(String tag, String resId) {
        Context context = ContextHolder.getInstance().getAppContext();
        if (context == null) {
            return;
        }
        // Nothing is logged, and no listener is notified, unless debug mode is on.
        if (!DebugUtil.isDebugMod()) {
            return;
        }
        String displayStr = "";
        try {
            Resources resources = context.getResources();
            // getIdentifier returns 0 for an unknown name, and getString(0) then throws; the catch
            // falls back to the raw name, so a missing resource "foo" is logged as "foo".
            int identifier = resources.getIdentifier(resId, "string", context.getPackageName());
            displayStr = context.getString(identifier);

        } catch (Exception e) {
            displayStr = resId;
        }
        w(tag, displayStr);
    }

    public static void v(String tag, String msg) {
        noticeListener(Log.VERBOSE, tag, msg);
    }

    public static void w(String tag, String msg) {
        noticeListener(Log.WARN, tag, msg);
    }

    public static void d(String tag, String msg) {
        noticeListener(Log.DEBUG, tag, msg);
    }

    public static void e(String tag, String msg) {
        noticeListener(Log.ERROR, tag, msg);
    }

    public static void i(String tag, String msg) {
        noticeListener(Log.INFO, tag, msg);
    }

    /**
     * The level checks are independent, but because the level constants differ, at most one block
     * runs per call.
     */
    private static void noticeListener(int level, String tag, String msg) {

        if (level == Log.DEBUG) {
            // Each loop iterates a snapshot, so registering or unregistering during it is safe.
            for (LogListener l : mLogListeners) {
                l.onDebug(tag, msg);
            }
            if (DebugUtil.isDebugMod())
                Log.d(tag, msg);
        }

        if (level == Log.ERROR) {
            for (LogListener l : mLogListeners) {
                l.onError(tag, msg);
            }
            if (DebugUtil.isDebugMod())
                Log.e(tag, msg);

        }

        if (level == Log.INFO) {
            for (LogListener l : mLogListeners) {
                l.onInfo(tag, msg);
            }
            if (DebugUtil.isDebugMod())
                Log.i(tag, msg);
        }


        // WARN messages reach listeners through onDisplay and go to Log.i rather than Log.w.
        if (level == Log.WARN) {
            for (LogListener l : mLogListeners) {
                l.onDisplay(tag, msg);
            }
            if (DebugUtil.isDebugMod())
                Log.i(tag, msg);
        }
    }

    /**
     * Slog is looked up by name at run time; its static e method is invoked with the class as
     * receiver, and any failure is printed, not rethrown.
     */
    public static void s(String tag, String message) {
        try {
            Class<?> slogClass = Class.forName("android.util.Slog");
            Method method = slogClass.getMethod("e", String.class, String.class);
            method.invoke(slogClass, tag, message);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public interface LogListener {
        void onDebug(String tag, String msg);

        void onInfo(String tag, String msg);

        void onDisplay(String tag, String msg);

        void onError(String tag, String msg);
    }

    /**
     * The static list holds strong references until unregisterListener is called; it is a
     * copy-on-write list, safe to use from several threads.
     */
    private static final List<LogListener> mLogListeners = new CopyOnWriteArrayList<>();

    /**
     * 务必记得手动删除
     */
    public static synchronized void registerListener(LogListener listener) {
        if (!mLogListeners.contains(listener)) {
            mLogListeners.add(listener);
        }
    }

    /**
     * Removes the listener if present and does nothing otherwise; the copy-on-write list makes the
     * removal atomic without this method being synchronized.
     */
    public static void unregisterListener(LogListener listener) {
        mLogListeners.remove(listener);
    }
}
