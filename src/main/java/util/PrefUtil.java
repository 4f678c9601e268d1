/*
 * Stores and reads SDK values in a private SharedPreferences file. init must run before get or
 * put, because both use the static prefs field set there. The Java type of the value chooses the
 * typed getter or setter.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The keepfit SDK's own preferences. A value is read back with the type of its default.
 */
public final class PrefUtil {

    /**
     * Stays null until init, so get or put before init throws NullPointerException.
     */
    private static SharedPreferences prefs;

    private PrefUtil() {
    }

    public static void init(Context context) {
        // Takes the application context so the static reference does not hold an activity.
        prefs = context.getApplicationContext().getSharedPreferences("keepfit_sdk", Context.MODE_PRIVATE);
    }

    /**
     * A null or String default reads a String. A default of one type for a key stored as another
     * throws ClassCastException from SharedPreferences.
     */
    public static Object get(String key, Object defaultValue) {
        if (defaultValue instanceof Long) {
            return prefs.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return prefs.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defaultValue);
        }
        return prefs.getString(key, (String) defaultValue);
    }

    /**
     * Any other value type, such as Float, fails the String cast. A null value goes to putString,
     * which removes the key.
     */
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        // apply updates memory at once and writes to disk in the background.
        editor.apply();
    }
}
