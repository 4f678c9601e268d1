// Stand-in for Tencent MMKV (com.tencent:mmkv): its native library (libmmkv.so) does not load on
// the JVM host, so the default instance hands on to SharedPreferences. Called members only.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

public class MMKV {
    private static SharedPreferences defaultPrefs;
    private final SharedPreferences prefs;

    private MMKV(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static String initialize(Context context) {
        defaultPrefs = context.getApplicationContext().getSharedPreferences("mmkv.default", Context.MODE_PRIVATE);
        return context.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    /** null until initialize, as the real one answers without its native handle */
    public static MMKV defaultMMKV() {
        return defaultPrefs == null ? null : new MMKV(defaultPrefs);
    }

    public boolean encode(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }

    public String decodeString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public boolean containsKey(String key) {
        return prefs.contains(key);
    }
}
