/*
 * Reads and writes strings in one private preferences file, reopened through get on each call;
 * saveString uses apply, so the disk write is asynchronous while later reads in this process
 * already see the value.
 */
package com.mivarex.analyticssdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The analytics SDK's own preferences file.
 */
public class SharedPreferencesUtils {
    private static final String NAME = "bs_analytics_sp";

    static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }
}
