package util;

import java.nio.charset.StandardCharsets;

/**
 * Reads a BLE advertisement (length, type, data records) as the keepfit bands send it.
 */
public final class AdvParser {

    private static final int TYPE_SHORT_NAME = 0x08;
    private static final int TYPE_COMPLETE_NAME = 0x09;
    private static final int TYPE_MANUFACTURER = 0xFF;

    private AdvParser() {
    }

    /**
     * True when the advertisement carries the bands' manufacturer data, which starts with "JY".
     * With matchVendor, the two bytes after "JY" must also be the vendor id's hex digits.
     */
    public static boolean isSupportedDevice(byte[] scanRecord, String vendorId, boolean matchVendor) {
        byte[] data = findRecord(scanRecord, TYPE_MANUFACTURER);
        if (data == null || data.length < 2 || data[0] != 'J' || data[1] != 'Y') {
            return false;
        }
        if (!matchVendor || vendorId == null) {
            return true;
        }
        return data.length >= 4 && vendorId.equalsIgnoreCase(ByteUtil2.byteToHex(data[2]) + ByteUtil2.byteToHex(data[3]));
    }

    /** The advertised (complete, else short) local name, or null. */
    public static String parseDeviceName(byte[] scanRecord) {
        byte[] name = findRecord(scanRecord, TYPE_COMPLETE_NAME);
        if (name == null) {
            name = findRecord(scanRecord, TYPE_SHORT_NAME);
        }
        return name == null ? null : new String(name, StandardCharsets.UTF_8);
    }

    private static byte[] findRecord(byte[] scanRecord, int type) {
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xFF;
            if ((scanRecord[i + 1] & 0xFF) == type && i + 1 + length <= scanRecord.length) {
                byte[] data = new byte[length - 1];
                System.arraycopy(scanRecord, i + 2, data, 0, length - 1);
                return data;
            }
            i += length + 1;
        }
        return null;
    }
}
