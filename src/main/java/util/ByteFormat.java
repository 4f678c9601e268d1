package util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting helpers of the keepfit BLE SDK: hex text of frames, bit flags, the phone's identity
 * for the cloud requests, the SDK log file and file digests.
 */
public final class ByteFormat {

    /** Version of the cloud request format, sent as "version" in every request. */
    private static final String REQUEST_VERSION = "1.0";

    private ByteFormat() {
    }

    public static String getVersion() {
        return REQUEST_VERSION;
    }

    public static String getPhoneId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPhoneName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getPhoneOs(Context context) {
        return "Android " + Build.VERSION.RELEASE;
    }

    /** "0C 01 FF" style: each byte as two upper-case hex digits followed by a space. */
    public static String toHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /** The 8 bits of the low byte of value, lowest bit first. */
    public static boolean[] toBits(int value) {
        boolean[] bits = new boolean[8];
        for (int i = 0; i < 8; i++) {
            bits[i] = ((value >> i) & 1) != 0;
        }
        return bits;
    }

    public static boolean[] concat(boolean[]... parts) {
        int length = 0;
        for (boolean[] part : parts) {
            length += part.length;
        }
        boolean[] all = new boolean[length];
        int offset = 0;
        for (boolean[] part : parts) {
            System.arraycopy(part, 0, all, offset, part.length);
            offset += part.length;
        }
        return all;
    }

    /** The folder under the app's external files dir, created when missing. */
    public static String getDirPath(Context context, String folder) throws IOException {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, folder == null ? "" : folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return dir.getPath();
    }

    /** Appends one time-stamped line to the SDK log file; a failing write is dropped. */
    public static void writeLog(Context context, String msg, String dir, String file) {
        if (file == null || file.isEmpty()) {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(getDirPath(context, dir), file), true)) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
            writer.write(time + " " + msg + "\n");
        } catch (IOException ignored) {
        }
    }

    /** Lower-case hex MD5 of the file, or "" when it cannot be read. */
    public static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Writes the bytes to the path, creating its folder; returns false when that fails. */
    public static boolean writeFile(String path, byte[] data) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
