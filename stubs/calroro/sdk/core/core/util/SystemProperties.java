// Stand-in for the vendor SDK's SystemProperties (served nowhere): hands on to the framework's
// android.os.SystemProperties.
package calroro.sdk.core.core.util;

public class SystemProperties {

    public static String get(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }
}
