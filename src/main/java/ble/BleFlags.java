package ble;

/**
 * UUIDs of the keepfit band's GATT profile: the command characteristic the service writes, the
 * one it reads replies from by notification, and the standard heart-rate and client-config ones.
 */
public final class BleFlags {

    public static final String WRITE_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String READ_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String HEART_RATE_UUID = "00002a37-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CONFIG_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    private BleFlags() {
    }
}
