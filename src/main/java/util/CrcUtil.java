package util;

import java.nio.charset.StandardCharsets;

/**
 * CRC-32 (reflected, polynomial 0xEDB88320) as the keepfit band computes it, starting from a
 * given register value: over the bytes of a device-info frame, or over the UTF-8 bytes of a text.
 */
public final class CrcUtil {

    private CrcUtil() {
    }

    /** The CRC of the values' low bytes, starting from seed; the result is 32 bits. */
    public static long calculate(long seed, long[] values) {
        long crc = seed & 0xFFFFFFFFL;
        for (long value : values) {
            crc ^= value & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320L : crc >>> 1;
            }
        }
        return ~crc & 0xFFFFFFFFL;
    }

    /** The CRC of the text's UTF-8 bytes, starting from seed (-1 gives the common CRC-32). */
    public static int calculate(int seed, String text) {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        long[] values = new long[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            values[i] = bytes[i];
        }
        return (int) calculate(seed, values);
    }
}
