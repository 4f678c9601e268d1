// Stand-in for grandcentrix Tray's AppPreferences (not on Maven Central): the app's own
// preferences, kept in SharedPreferences; only the members the app calls.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences("tray_app_preferences", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public boolean put(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }
}
