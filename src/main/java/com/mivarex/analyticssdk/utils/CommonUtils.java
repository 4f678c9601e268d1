/*
 * Helpers shared by the analytics code: device and app checks, network state, and small counters
 * kept in SharedPreferences. The daily upload counts are the main shared state. UploadInfoRunnable
 * adds to priority_N_lines after each upload, the four getters read them, and inspectDate clears
 * all four once the stored date differs from today. A screen-off timestamp is kept under its own
 * key.
 */
package com.mivarex.analyticssdk.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.blankj.utilcode.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {
    /**
     * Key for the last day inspectDate saw, stored as yyyy-MM-dd text.
     */
    private static final String DATE = "data_change";
    private static final String SCREEN_OFF_TIME = "screen_off_time";

    public static Application getApplicationByReflect() {
        // Returns whatever utilcode's Utils.getApp supplies.
        return Utils.getApp();
    }

    /**
     * On the maker's own devices the system analytics app uploads for every app.
     */
    public static boolean isMivarexDevice(Context context) {
        // Case is ignored, so any capitalization of the manufacturer name matches.
        return "mivarex".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isPersistentApp(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // True only for apps that carry FLAG_PERSISTENT; a package that is not installed gives
            // false instead of throwing.
            return (info.flags & ApplicationInfo.FLAG_PERSISTENT) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isNetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as disconnected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String timeStampToDate(long timeStamp) {
        // A new formatter is made for each call, so no SimpleDateFormat is shared;
        // SimpleDateFormat is not thread-safe. The date uses the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timeStamp));
    }

    /**
     * A new day starts the daily upload counts again.
     */
    public static void inspectDate(Context context) {
        String today = timeStampToDate(System.currentTimeMillis());
        // An empty stored date never equals today, so the very first call also resets the counts.
        if (!today.equals(SharedPreferencesUtils.getString(context, DATE, ""))) {
            // The date and the four counters change in one editor and are applied together; only
            // priorities 0, 10, 20 and 30 are reset.
            SharedPreferencesUtils.get(context).edit().putString(DATE, today)
                    .remove(lines(0)).remove(lines(10)).remove(lines(20)).remove(lines(30)).apply();
        }
    }

    private static String lines(int priority) {
        // For example, priority 20 gives the key priority_20_lines.
        return "priority_" + priority + "_lines";
    }

    /**
     * Counts rows uploaded today from the table of priority.
     */
    public static synchronized void addPriorityLines(Context context, int priority, long count) {
        // synchronized makes the read-then-write atomic among callers, so two uploads that finish
        // together are both counted; for example, a stored 100 plus a count of 25 stores 125.
        SharedPreferencesUtils.get(context).edit()
                .putLong(lines(priority), getPriorityLines(context, priority) + count).apply();
    }

    private static long getPriorityLines(Context context, int priority) {
        // An absent key reads as 0.
        return SharedPreferencesUtils.get(context).getLong(lines(priority), 0L);
    }

    public static long getPriorityThirtyLines(Context context) {
        return getPriorityLines(context, 30);
    }

    public static long getPriorityTwentyLines(Context context) {
        return getPriorityLines(context, 20);
    }

    public static long getPriorityTenLines(Context context) {
        return getPriorityLines(context, 10);
    }

    public static long getPriorityZeroLines(Context context) {
        return getPriorityLines(context, 0);
    }

    public static long getScreenOffTime(Context context) {
        // Reads 0 until setScreenOffTime has stored a value.
        return SharedPreferencesUtils.get(context).getLong(SCREEN_OFF_TIME, 0L);
    }

    public static void setScreenOffTime(Context context, long time) {
        SharedPreferencesUtils.get(context).edit().putLong(SCREEN_OFF_TIME, time).apply();
    }
}
