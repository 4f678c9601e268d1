// Stand-in for SQLCipher's SQLiteDatabase (its cipher is a native library that cannot load on a
// JVM): only the members the app calls. loadLibs has no library to load; getBytes turns the
// passphrase into its UTF-8 bytes as SQLCipher does.
package net.sqlcipher.database;

import android.content.Context;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SQLiteDatabase {

    public static void loadLibs(Context context) {
    }

    public static byte[] getBytes(char[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        java.nio.ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(data));
        return Arrays.copyOf(bytes.array(), bytes.limit());
    }
}
